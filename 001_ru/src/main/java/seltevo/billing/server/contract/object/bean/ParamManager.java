/*
 * Reads, saves and deletes object_param rows. Every read goes through one helper that maps columns
 * by name, so lists come back ordered by title and the map keeps that order. Saving chooses INSERT
 * or UPDATE from the id and writes the generated id back into the bean. Value rows in the
 * object_param_value tables are not touched here.
 */
package seltevo.billing.server.contract.object.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Параметры объектов договоров (таблица object_param).
 */
public class ParamManager
{
    private final Connection con;

    public ParamManager( Connection con )
    {
        this.con = con;
    }

    public List<ObjectParam> getParamList()
        throws BGException
    {
        return list( "SELECT * FROM object_param ORDER BY title" );
    }

    public Map<Integer, ObjectParam> getParamMap()
        throws BGException
    {
        // Keyed by id and iterated in title order.
        Map<Integer, ObjectParam> result = new LinkedHashMap<>();
        for( ObjectParam param : getParamList() )
        {
            result.put( param.getId(), param );
        }
        return result;
    }

    /**
     * Параметр по коду; null - нет такого.
     */
    public ObjectParam getParameter( int id )
        throws BGException
    {
        List<ObjectParam> list = list( "SELECT * FROM object_param WHERE id=?", id );
        return list.isEmpty() ? null : list.get( 0 );
    }

    /**
     * Код 0 и меньше - новый параметр.
     */
    public void updateParam( ObjectParam param )
        throws BGException
    {
        // Example: id 0 builds "INSERT INTO object_param SET title=?, type=?, comment=?,
        // history=?" with four bound values, while id 7 appends " WHERE id=?" and binds 7 as the
        // fifth. An update of an id with no row changes nothing and raises nothing.
        boolean isNew = param.getId() <= 0;
        String query = (isNew ? "INSERT INTO" : "UPDATE") + " object_param SET title=?, type=?, comment=?, history=?" + (isNew ? "" : " WHERE id=?");
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setString( 1, param.getTitle() );
            ps.setInt( 2, param.getTypeId() );
            // A null comment is saved as an empty string, so it reads back as "" rather than null.
            ps.setString( 3, param.getComment() != null ? param.getComment() : "" );
            ps.setInt( 4, param.isHistory() ? 1 : 0 );
            if( !isNew )
            {
                ps.setInt( 5, param.getId() );
            }
            ps.executeUpdate();
            if( isNew )
            {
                // The generated id is read on the same connection right after the insert, before
                // any other statement runs.
                param.setId( ServerUtils.lastInsertId( con ) );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    public void deleteParam( int id )
        throws BGException
    {
        // Only the parameter definition is removed; its values and history in ParamValueManager's
        // tables are left in place.
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM object_param WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            ps.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    private List<ObjectParam> list( String query, Object... params )
        throws BGException
    {
        List<ObjectParam> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            for( int i = 0; i < params.length; i++ )
            {
                ps.setObject( i + 1, params[i] );
            }
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    ObjectParam param = new ObjectParam();
                    param.setId( rs.getInt( "id" ) );
                    param.setTitle( rs.getString( "title" ) );
                    param.setTypeId( rs.getInt( "type" ) );
                    param.setComment( rs.getString( "comment" ) );
                    // A history value above 0 counts as on, which matches the 1 or 0 written by
                    // updateParam.
                    param.setHistory( rs.getInt( "history" ) > 0 );
                    result.add( param );
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }
}
