/*
 * Admin action that lists the directory table chosen by mode, ordered by title. Mode 17 is written
 * as table/data/row with a third pattern column. Every other known mode gives directory/item with
 * id and title. An unknown mode stops with a message before any query.
 */
package seltevo.billing.server.admin.action;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;

/**
 * Справочник mode (см. getTable): для шаблонов комментариев (17) - table/data/row (f0 - код, f1 - название,
 * f2 - шаблон), для остальных - directory/item (id, title).
 */
public class ActionListDirectory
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
        // Only mode 17 reads the pattern column. Other tables are expected to need just id and
        // title.
        boolean comments = mode == 17;
        // The parent element is chosen once, so the loop only has to append children to it.
        Element parent = comments ? createElement( createElement( rootNode, "table" ), "data" ) : createElement( rootNode, "directory" );
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, title" + (comments ? ", pattern" : "") + " FROM " + table + " ORDER BY title" );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                if( comments )
                {
                    Element row = createElement( parent, "row" );
                    row.setAttribute( "f0", rs.getString( 1 ) );
                    row.setAttribute( "f1", rs.getString( 2 ) );
                    // f2 carries the pattern column that only this mode selects.
                    row.setAttribute( "f2", rs.getString( 3 ) );
                }
                else
                {
                    Element item = createElement( parent, "item" );
                    item.setAttribute( "id", rs.getString( 1 ) );
                    item.setAttribute( "title", rs.getString( 2 ) );
                }
            }
        }
    }
}
