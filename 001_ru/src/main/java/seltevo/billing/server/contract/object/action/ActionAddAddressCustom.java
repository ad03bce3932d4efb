/*
 * Replaces an object's address parameter with a free-text address. Access is checked first through
 * PermissionOfRoles. Then any existing row for the object and parameter is deleted and one new row
 * is inserted with empty structured fields.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionOfRoles;

/**
 * Адресный параметр param объекта object - адрес текстом address с комментарием comment (без дома справочника).
 */
public class ActionAddAddressCustom
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        // A missing object or param parameter reads as 0.
        int objectId = getIntParameter( "object", 0 );
        int paramId = getIntParameter( "param", 0 );
        if( !PermissionOfRoles.checkWriteObjectParameter( objectId, userId ) )
        {
            // The exception is thrown before any SQL, so a refused user changes nothing.
            throw new BGMessageException( "Нет права на изменение параметров объекта #" + objectId );
        }
        // The delete clears every existing row for the pair, so the insert below leaves a single
        // row from this action.
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM object_param_value_address WHERE object_id=? AND param_id=?" ) )
        {
            ps.setInt( 1, objectId );
            ps.setInt( 2, paramId );
            ps.executeUpdate();
        }
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO object_param_value_address SET object_id=?, param_id=?, hid=0, pod=0, floor=0, flat='', room='', format_key='', address=?, comment=?" ) )
        {
            ps.setInt( 1, objectId );
            ps.setInt( 2, paramId );
            // Address and comment are trimmed, and absent ones are stored as empty strings.
            ps.setString( 3, getParameter( "address", "" ).trim() );
            ps.setString( 4, getParameter( "comment", "" ).trim() );
            ps.executeUpdate();
        }
    }
}
