/*
 * Stores object parameter values in one table per parameter type and, for parameters with history
 * on, in a matching _log table. TABLES maps the type code to a table name, and every name placed
 * into SQL comes from it, either through table() or through a loop over indexes 1 to 5. Reads scan
 * the tables and let getFromRS build the typed bean. updateParamValue takes the type from the
 * EntityAttr subclass, lets set() replace or delete the row, then looks up the parameter to decide
 * whether to log. The delete and copy methods work on all five value tables.
 */
package seltevo.billing.server.contract.object.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParameterHistoryEntry;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;

/**
 * Значения параметров объектов договоров (таблицы object_param_value_&lt;тип&gt;) и их история (те же таблицы с _log).
 * Типы параметров: 1 - текст, 2 - список, 3 - дата, 4 - адрес, 5 - флаг.
 */
public class ParamValueManager
{
    /**
     * The index equals the type code. Slot 0 is null so that codes 1 to 5 index directly, which is
     * why every loop starts at 1.
     */
    private static final String[] TABLES = { null, "object_param_value_text", "object_param_value_list", "object_param_value_date",
                                             "object_param_value_address", "object_param_value_flag" };

    private final Connection con;

    public ParamValueManager( Connection con )
    {
        this.con = con;
    }

    /**
     * Checks the index before use: type 3 gives object_param_value_date, while 0, a negative code
     * or 6 (equal to TABLES.length) throws BGException instead of returning null or overrunning
     * the array.
     */
    private static String table( int parameterType )
        throws BGException
    {
        if( parameterType < 1 || parameterType >= TABLES.length )
        {
            throw new BGException( "Неизвестный тип параметра объекта: " + parameterType );
        }
        return TABLES[parameterType];
    }

    /**
     * Все значения параметров объекта по коду параметра.
     */
    public Map<Integer, ParamValue> getObjectParamMap( int objectId )
        throws BGException
    {
        // Keyed by paramId with no order. A later row with the same paramId, including one in a
        // later type's table, replaces the earlier bean.
        Map<Integer, ParamValue> result = new HashMap<>();
        try
        {
            for( int type = 1; type < TABLES.length; type++ )
            {
                try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM " + TABLES[type] + " WHERE object_id=?" ) )
                {
                    ps.setInt( 1, objectId );
                    try( ResultSet rs = ps.executeQuery() )
                    {
                        while( rs.next() )
                        {
                            ParamValue value = getFromRS( rs, type );
                            result.put( value.getParamId(), value );
                        }
                    }
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }

    /**
     * The type code chooses the bean and the columns. Any code other than 1 to 4 is read as a
     * flag, and in this class only 5 reaches that branch. The shared keys are set after the
     * switch, so each branch fills only its own value. For SQL NULL, getInt yields 0 and getString
     * or getDate yield null.
     */
    private ParamValue getFromRS( ResultSet rs, int type )
        throws SQLException
    {
        ParamValue result;
        switch( type )
        {
            case 1:
                TextParamValue text = new TextParamValue();
                text.setValue( rs.getString( "value" ) );
                result = text;
                break;
            case 2:
                ListParamValue list = new ListParamValue();
                list.setValue( rs.getInt( "value" ) );
                result = list;
                break;
            case 3:
                DateParamValue date = new DateParamValue();
                date.setValue( rs.getDate( "value" ) );
                result = date;
                break;
            case 4:
                AddressParamValue address = new AddressParamValue();
                address.setHouseId( rs.getInt( "hid" ) );
                address.setAddress( rs.getString( "address" ) );
                address.setComment( rs.getString( "comment" ) );
                result = address;
                break;
            default:
                FlagParamValue flag = new FlagParamValue();
                flag.setValue( rs.getInt( "value" ) );
                result = flag;
        }
        result.setObjectId( rs.getInt( "object_id" ) );
        result.setParamId( rs.getInt( "param_id" ) );
        return result;
    }

    /**
     * Значение параметра-списка объекта; null - не задано.
     */
    public ListParamValue getListParamValue( int objectId, int paramId )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM object_param_value_list WHERE object_id=? AND param_id=?" ) )
        {
            ps.setInt( 1, objectId );
            ps.setInt( 2, paramId );
            try( ResultSet rs = ps.executeQuery() )
            {
                // Only the first matching row is used. getFromRS with type 2 always builds a
                // ListParamValue, so the cast holds; no row gives null.
                return rs.next() ? (ListParamValue)getFromRS( rs, 2 ) : null;
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Записывает значение (код объекта - entityId, код параметра - entitySpecAttrId). Пустой текст, список без значения (код 0 и меньше),
     * дата null и адрес с домом -1 удаляют значение. У параметра с историей изменение пишется в историю.
     */
    public void updateParamValue( EntityAttr entityAttr, int userId )
        throws BGException
    {
        int objectId = entityAttr.getEntityId();
        int paramId = entityAttr.getEntitySpecAttrId();
        try
        {
            // Every branch sets type and logValue, and the last branch throws, so both are
            // assigned before the history step.
            int type;
            String logValue;
            if( entityAttr instanceof EntityAttrText )
            {
                type = 1;
                logValue = ((EntityAttrText)entityAttr).getValue();
                // Blank text becomes null, which both deletes the stored value and logs null;
                // non-blank text is stored and logged as given.
                logValue = Utils.isBlankString( logValue ) ? null : logValue;
                set( type, objectId, paramId, logValue == null ? null : "value=?", logValue );
            }
            else if( entityAttr instanceof EntityAttrList )
            {
                type = 2;
                int value = ((EntityAttrList)entityAttr).getValue();
                // A code of 0 or less deletes the value. A positive code is stored as the number
                // but logged as the title listTitle finds, so code 12 logs the title of list row
                // 12.
                logValue = value > 0 ? listTitle( value ) : null;
                set( type, objectId, paramId, value > 0 ? "value=?" : null, value );
            }
            else if( entityAttr instanceof EntityAttrDate )
            {
                type = 3;
                java.util.Date value = ((EntityAttrDate)entityAttr).getValue();
                // The stored value goes through convertDateToSqlDate, while the log gets the text
                // from TimeUtils.formatDate; null deletes the value and logs null.
                logValue = value != null ? TimeUtils.formatDate( value ) : null;
                set( type, objectId, paramId, value != null ? "value=?" : null, TimeUtils.convertDateToSqlDate( value ) );
            }
            else if( entityAttr instanceof EntityAttrAddress )
            {
                type = 4;
                EntityAttrAddress address = (EntityAttrAddress)entityAttr;
                // Only houseId -1 deletes, so 0, the text-only address, is stored. The title
                // passed through Utils.maskNull is both the log text and the address column, and
                // it is bound last of the eight values that match the eight placeholders.
                boolean delete = address.getHouseId() == -1;
                logValue = delete ? null : Utils.maskNull( address.getTitle() );
                set( type, objectId, paramId, delete ? null : "hid=?, pod=?, floor=?, flat=?, room=?, comment=?, format_key=?, address=?",
                     address.getHouseId(), address.getPod(), address.getFloor(), Utils.maskNull( address.getFlat() ), Utils.maskNull( address.getRoom() ),
                     Utils.maskNull( address.getComment() ), Utils.maskNull( address.getFormatKey() ), logValue );
            }
            else if( entityAttr instanceof EntityAttrBoolean )
            {
                type = 5;
                // A flag is never deleted: false is stored as 0 and true as 1, and the log gets
                // "0" or "1".
                int value = ((EntityAttrBoolean)entityAttr).getValue() ? 1 : 0;
                logValue = String.valueOf( value );
                set( type, objectId, paramId, "value=?", value );
            }
            else
            {
                // Any other EntityAttr subclass is rejected before anything is written.
                throw new BGException( "Неподдерживаемое значение параметра объекта: " + entityAttr );
            }

            // The parameter is looked up after the write. An unknown paramId, or history turned
            // off, means no log row is written.
            ObjectParam param = new ParamManager( con ).getParameter( paramId );
            if( param != null && param.isHistory() )
            {
                // The log table is the value table plus _log, so type 3 writes to
                // object_param_value_date_log. Every type logs its value as text, and a deletion
                // logs a null value, together with the time from NOW() and the caller's userId.
                try( PreparedStatement ps = con.prepareStatement( "INSERT INTO " + table( type ) + "_log SET object_id=?, param_id=?, value=?, dt_change=NOW(), user_id=?" ) )
                {
                    ps.setInt( 1, objectId );
                    ps.setInt( 2, paramId );
                    ps.setString( 3, logValue );
                    ps.setInt( 4, userId );
                    ps.executeUpdate();
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * set - присваивания значения (null - удалить значение), values - их параметры.
     */
    private void set( int type, int objectId, int paramId, String set, Object... values )
        throws SQLException, BGException
    {
        // A null clause deletes the row and ignores values, which is why callers pass values even
        // when they delete.
        if( set == null )
        {
            deleteValue( table( type ), objectId, paramId );
            return;
        }
        // MySQL REPLACE removes any row that clashes on a primary or unique key and then inserts
        // the new one, so one statement covers both a first write and a change.
        try( PreparedStatement ps = con.prepareStatement( "REPLACE INTO " + table( type ) + " SET object_id=?, param_id=?, " + set ) )
        {
            ps.setInt( 1, objectId );
            ps.setInt( 2, paramId );
            // Values bind from placeholder 3 onward, after object_id and param_id, so their count
            // must match the ? marks in set: one for most types, eight for an address.
            for( int i = 0; i < values.length; i++ )
            {
                ps.setObject( i + 3, values[i] );
            }
            ps.executeUpdate();
        }
    }

    /**
     * Serves both the value tables and their _log tables. The table name is concatenated into SQL,
     * so callers pass only names built from TABLES.
     */
    private void deleteValue( String table, int objectId, int paramId )
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + table + " WHERE object_id=? AND param_id=?" ) )
        {
            ps.setInt( 1, objectId );
            ps.setInt( 2, paramId );
            ps.executeUpdate();
        }
    }

    private String listTitle( int valueId )
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT title FROM object_param_list_value WHERE id=?" ) )
        {
            ps.setInt( 1, valueId );
            try( ResultSet rs = ps.executeQuery() )
            {
                // An id with no list row is logged as the number itself, so 42 gives "42".
                return rs.next() ? rs.getString( 1 ) : String.valueOf( valueId );
            }
        }
    }

    /**
     * История значений параметра объекта по времени; пользователь - его код.
     */
    public List<ParameterHistoryEntry> getParameterHistory( int objectId, int paramId, int parameterType )
        throws BGException
    {
        // Rows come oldest first by dt_change. The value is read as text for every type, and user
        // holds the numeric user id as a string, not a name.
        List<ParameterHistoryEntry> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT value, dt_change, user_id FROM " + table( parameterType )
                                                          + "_log WHERE object_id=? AND param_id=? ORDER BY dt_change" ) )
        {
            ps.setInt( 1, objectId );
            ps.setInt( 2, paramId );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    ParameterHistoryEntry entry = new ParameterHistoryEntry();
                    entry.setValue( rs.getString( 1 ) );
                    entry.setDate( TimeUtils.convertTimestampToDate( rs.getTimestamp( 2 ) ) );
                    entry.setUser( String.valueOf( rs.getInt( 3 ) ) );
                    result.add( entry );
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }

    public void clearParameterHistory( int objectId, int paramId, int parameterType )
        throws BGException
    {
        try
        {
            // Removes every history row of this object and parameter from the type's _log table;
            // the current value stays.
            deleteValue( table( parameterType ) + "_log", objectId, paramId );
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Удаляет все значения параметров объекта.
     */
    public void deleteActivityParamValues( int objectId )
        throws BGException
    {
        try
        {
            // Clears all five value tables for the object; rows in the _log tables are left in
            // place.
            for( int type = 1; type < TABLES.length; type++ )
            {
                try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + TABLES[type] + " WHERE object_id=?" ) )
                {
                    ps.setInt( 1, objectId );
                    ps.executeUpdate();
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Копирует значения параметров объекта fromObjectId объекту toObjectId.
     */
    public void copyObjectParams( int fromObjectId, int toObjectId )
        throws BGException
    {
        try
        {
            // Values already on toObjectId are not removed first, and history rows are not copied.
            for( int type = 1; type < TABLES.length; type++ )
            {
                // Address rows carry several columns, while every other type copies only param_id
                // and value; object_id is replaced by toObjectId, bound as a selected constant.
                // For type 2 this builds "INSERT INTO object_param_value_list (object_id,
                // param_id, value) SELECT ?, param_id, value FROM object_param_value_list WHERE
                // object_id=?".
                String columns = type == 4 ? "param_id, hid, pod, floor, flat, room, comment, format_key, address" : "param_id, value";
                try( PreparedStatement ps = con.prepareStatement( "INSERT INTO " + TABLES[type] + " (object_id, " + columns + ") SELECT ?, " + columns
                                                                  + " FROM " + TABLES[type] + " WHERE object_id=?" ) )
                {
                    ps.setInt( 1, toObjectId );
                    ps.setInt( 2, fromObjectId );
                    ps.executeUpdate();
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }
}
