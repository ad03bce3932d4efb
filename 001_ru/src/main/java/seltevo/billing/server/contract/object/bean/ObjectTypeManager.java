/*
 * Reads object_type rows as ObjectType beans, either one by id or all by title. Both go through a
 * private helper that binds positional arguments and maps the id and title columns. The connection
 * belongs to the caller.
 */
package seltevo.billing.server.contract.object.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectType;

/**
 * Типы объектов договоров (таблица object_type).
 */
public class ObjectTypeManager
{
    private final Connection con;

    public ObjectTypeManager( Connection con )
    {
        this.con = con;
    }

    /**
     * Тип по коду; null - нет такого.
     */
    public ObjectType getType( int id )
        throws BGException
    {
        // Only the first row is used; an unknown id gives an empty list and so null.
        List<ObjectType> list = list( "SELECT id, title FROM object_type WHERE id=?", id );
        return list.isEmpty() ? null : list.get( 0 );
    }

    /**
     * Все типы по названию.
     */
    public List<ObjectType> getTypeList()
        throws BGException
    {
        return list( "SELECT id, title FROM object_type ORDER BY title" );
    }

    /**
     * Arguments bind in order from index 1 with setObject, and their count must match the
     * placeholders. An SQLException becomes a BGException.
     */
    private List<ObjectType> list( String query, Object... params )
        throws BGException
    {
        // With no matching rows the empty list is returned, never null.
        List<ObjectType> result = new ArrayList<>();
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
                    ObjectType type = new ObjectType();
                    type.setId( rs.getInt( 1 ) );
                    type.setTitle( rs.getString( 2 ) );
                    result.add( type );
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
