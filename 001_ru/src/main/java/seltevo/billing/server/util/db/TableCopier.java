/*
 * Duplicates table rows into the same table. copyRecord first reads every matching row into
 * memory, then inserts each one back. Chosen columns are replaced by given values, and
 * auto-increment columns are left out so the database assigns new keys. Both steps use the
 * caller's Connection, so the caller sets the transaction boundaries.
 */
package seltevo.billing.server.util.db;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Копирование строк таблицы в ту же таблицу с заменой значений части колонок.
 */
public class TableCopier
{
    private final Connection con;

    public TableCopier( Connection con )
    {
        this.con = con;
    }

    /**
     * Копии строк table по условию where; колонки из valuesPairs получают заданные значения, колонка id (автоинкремент) не копируется.
     */
    public void copyRecord( String table, String where, Map<String, ColumnValue> valuesPairs )
        throws SQLException
    {
        List<List<Object>> rows = new ArrayList<>();
        List<String> columns = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM " + table + " WHERE " + where ); ResultSet rs = ps.executeQuery() )
        {
            ResultSetMetaData meta = rs.getMetaData();
            for( int i = 1; i <= meta.getColumnCount(); i++ )
            {
                // Columns are skipped by the driver's isAutoIncrement flag, not by name.
                if( !meta.isAutoIncrement( i ) )
                {
                    columns.add( meta.getColumnName( i ) );
                }
            }
            while( rs.next() )
            {
                List<Object> row = new ArrayList<>();
                for( String column : columns )
                {
                    ColumnValue value = valuesPairs.get( column );
                    // valuesPairs is looked up by the column name the metadata reports, so keys
                    // must match that spelling. A ColumnValue holding null still overrides the
                    // column and writes null.
                    row.add( value != null ? value.getValue() : rs.getObject( column ) );
                }
                rows.add( row );
            }
        }
        // When no row matched, no INSERT is prepared at all.
        if( rows.isEmpty() )
        {
            return;
        }
        // One placeholder per kept column. For three columns, "?, ".repeat(2) plus "?)" gives "?,
        // ?, ?)".
        String query = "INSERT INTO " + table + " (" + String.join( ", ", columns ) + ") VALUES (" + "?, ".repeat( columns.size() - 1 ) + "?)";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            for( List<Object> row : rows )
            {
                for( int i = 0; i < row.size(); i++ )
                {
                    ps.setObject( i + 1, row.get( i ) );
                }
                // Rows are inserted one executeUpdate at a time, in the order they were read.
                ps.executeUpdate();
            }
        }
    }
}
