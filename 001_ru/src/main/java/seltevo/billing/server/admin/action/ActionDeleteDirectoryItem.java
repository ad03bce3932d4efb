/*
 * Admin action that deletes one row by id from the directory table that getTable picks for mode.
 * An unknown mode stops with a message before any SQL runs.
 */
package seltevo.billing.server.admin.action;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;

/**
 * Удаление элемента id справочника mode.
 */
public class ActionDeleteDirectoryItem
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
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM " + table + " WHERE id=?" ) )
        {
            // A missing id is sent as -1. The row count is not checked, so an absent id ends
            // without an error.
            ps.setInt( 1, getIntParameter( "id", -1 ) );
            ps.executeUpdate();
        }
    }
}
