/*
 * Directory of the values of one list parameter, stored in a caller-named table with columns id,
 * pid and title and always limited to rows whose pid is the parameter id given at construction.
 * Both gets and list share one select with an optional extra condition, ordered by title, and turn
 * rows into T through the factory. Update inserts or renames within the same pid, and delete
 * removes only a row of that pid.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean.parameter;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BiFunction;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.IdTitle;

/**
 * Справочник значений одного параметра-списка или мультисписка (pid) в таблице table (id, pid, title).
 */
public class ContractParameterListItemDirectory<T extends IdTitle>
    implements Directory<T>
{
    private final Connection con;
    private final String table;
    private final int parameterId;
    /**
     * Builds a T from the id and title of each selected row.
     */
    private final BiFunction<Integer, String, T> factory;

    public ContractParameterListItemDirectory( Connection con, String table, int parameterId, BiFunction<Integer, String, T> factory )
    {
        this.con = con;
        this.table = table;
        this.parameterId = parameterId;
        this.factory = factory;
    }

    @Override
    public T get( int id )
        throws BGException
    {
        List<T> list = select( " AND id=?", id );
        // Because of the pid filter, an id that belongs to another parameter gives null.
        return list.isEmpty() ? null : list.get( 0 );
    }

    @Override
    public T get( String title )
        throws BGException
    {
        List<T> list = select( " AND title=?", title );
        // Rows with the same title are sorted together, and the first of them is returned.
        return list.isEmpty() ? null : list.get( 0 );
    }

    @Override
    public List<T> list()
        throws BGException
    {
        return select( "" );
    }

    private List<T> select( String where, Object... params )
        throws BGException
    {
        List<T> result = new ArrayList<>();
        // Any extra condition must start with " AND" because it follows "pid=?"; pid is bound
        // first and the extra values from index 2 on, in order.
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, title FROM " + table + " WHERE pid=?" + where + " ORDER BY title" ) )
        {
            ps.setInt( 1, parameterId );
            for( int i = 0; i < params.length; i++ )
            {
                // setObject lets one loop bind both Integer and String values.
                ps.setObject( i + 2, params[i] );
            }
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    result.add( factory.apply( rs.getInt( 1 ), rs.getString( 2 ) ) );
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }

    @Override
    public void update( T item )
        throws BGException
    {
        // An id above 0 renames that row; otherwise a new row is inserted for this parameter.
        boolean update = item.getId() > 0;
        // The update also matches pid, so an id belonging to another parameter changes no row.
        try( PreparedStatement ps = con.prepareStatement( update ? "UPDATE " + table + " SET title=? WHERE id=? AND pid=?" : "INSERT INTO " + table + " SET title=?, pid=?" ) )
        {
            ps.setString( 1, item.getTitle() );
            if( update )
            {
                ps.setInt( 2, item.getId() );
                ps.setInt( 3, parameterId );
            }
            else
            {
                ps.setInt( 2, parameterId );
            }
            ps.executeUpdate();
            if( !update )
            {
                // The new id is read from the connection right after the insert and set on the
                // item.
                item.setId( ServerUtils.lastInsertId( con ) );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    @Override
    public int delete( int id )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + table + " WHERE id=? AND pid=?" ) )
        {
            ps.setInt( 1, id );
            ps.setInt( 2, parameterId );
            // Returns the number of rows removed, which is 0 when the id is absent or belongs to
            // another parameter.
            return ps.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }
}
