/*
 * Lists the plugin rows of installed_modules, sorted by title, as item elements under one plugins
 * element.
 */
package seltevo.billing.server.service.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Установленные плагины (plugins/item): uid, title и id - пакет плагина (клиентский пакет без ".client").
 */
public class ActionPlugins
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        Element plugins = createElement( rootNode, "plugins" );
        try( PreparedStatement ps = con.prepareStatement( "SELECT uid, title, pack_client FROM installed_modules WHERE type='plugin' ORDER BY title" );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                Element item = createElement( plugins, "item" );
                item.setAttribute( "uid", rs.getString( 1 ) );
                item.setAttribute( "title", rs.getString( 2 ) );
                // The regex is anchored at the end and the dot is escaped, so only a trailing
                // ".client" is removed: "a.b.client" becomes "a.b", while "a.clientx" stays as it
                // is.
                item.setAttribute( "id", rs.getString( 3 ).replaceAll( "\\.client$", "" ) );
            }
        }
    }
}
