/*
 * Reads list-parameter choices from object_param_list_value, either all of them keyed by id or
 * those of one parameter. Both read paths go through one private helper that binds the arguments
 * and maps each row to a ListValue. The caller owns the connection; only statements and result
 * sets are closed here.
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
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ListValue;

/**
 * Значения справочников параметров-списков объектов (таблица object_param_list_value).
 */
public class ListValueManager
{
    private final Connection con;

    public ListValueManager( Connection con )
    {
        this.con = con;
    }

    /**
     * Все значения всех списков по коду значения.
     */
    public Map<Integer, ListValue> getValuesMap()
        throws BGException
    {
        // The LinkedHashMap keeps the query's title order when iterated; a repeated id would keep
        // the last row read.
        Map<Integer, ListValue> result = new LinkedHashMap<>();
        for( ListValue value : list( "SELECT id, param_id, title FROM object_param_list_value ORDER BY title" ) )
        {
            result.put( value.getId(), value );
        }
        return result;
    }

    /**
     * Значения списка параметра по названию.
     */
    public List<ListValue> getValueList( int paramId )
        throws BGException
    {
        return list( "SELECT id, param_id, title FROM object_param_list_value WHERE param_id=? ORDER BY title", paramId );
    }

    /**
     * Arguments are bound in order from index 1 with setObject, so their count must match the
     * placeholders in query. An SQLException is wrapped in BGException, and no rows give an empty
     * list, never null.
     */
    private List<ListValue> list( String query, Object... params )
        throws BGException
    {
        List<ListValue> result = new ArrayList<>();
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
                    ListValue value = new ListValue();
                    value.setId( rs.getInt( 1 ) );
                    value.setParamId( rs.getInt( 2 ) );
                    value.setTitle( rs.getString( 3 ) );
                    result.add( value );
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
