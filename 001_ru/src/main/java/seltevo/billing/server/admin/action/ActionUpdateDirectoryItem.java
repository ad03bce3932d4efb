/*
 * Saves a directory item for the given mode into the table that getTable returns. When id > 0 it
 * builds an UPDATE of that row, otherwise an INSERT. It binds title, then pattern for mode 17
 * only, and the id last.
 */
package seltevo.billing.server.admin.action;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.Utils;

/**
 * Новый (id "new" или меньше 1) или изменённый элемент справочника mode: title, для шаблонов комментариев - pattern.
 */
public class ActionUpdateDirectoryItem
    extends ActionDirectoryBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        int mode = getIntParameter( "mode", -1 );
        String table = getTable( mode );
        if( table == null )
        {
            throw new BGMessageException( "Неизвестный справочник: " + mode );
        }
        // A missing or non-numeric id such as "new" parses to -1, which leads to an insert.
        int id = Utils.parseInt( getParameter( "id" ), -1 );
        boolean comments = mode == 17;
        // For example, mode 17 with id 5 gives "UPDATE <table> SET title=?, pattern=? WHERE id=?".
        // Id 0 with another mode gives "INSERT INTO <table> SET title=?".
        String query = (id > 0 ? "UPDATE " : "INSERT INTO ") + table + " SET title=?" + (comments ? ", pattern=?" : "") + (id > 0 ? " WHERE id=?" : "");
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            // The running index binds values in the same order the placeholders were appended to
            // the query.
            int index = 1;
            ps.setString( index++, getParameter( "title", "" ) );
            if( comments )
            {
                ps.setString( index++, getParameter( "pattern", "" ) );
            }
            if( id > 0 )
            {
                ps.setInt( index++, id );
            }
            ps.executeUpdate();
        }
    }
}
