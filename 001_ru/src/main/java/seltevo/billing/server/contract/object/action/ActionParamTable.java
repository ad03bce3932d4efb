/*
 * Describes object parameters for the rights editor. The table element carries two default group
 * settings, and its data element holds one row per parameter in the title order that ParamManager
 * gives.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ObjectParam;
import seltevo.billing.server.contract.object.bean.ParamManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.bean.Constants;

/**
 * Параметры объектов для прав: table (groupDefaultRead, groupDefaultWrite - права по умолчанию из настроек) с data/row (id, title).
 */
public class ActionParamTable
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        Element table = createElement( rootNode, "table" );
        // setup.get falls back to "1" when the key is absent, so both attributes are always set.
        table.setAttribute( "groupDefaultRead", setup.get( Constants.KEY_OBJECT_PARAMETER_RULE_READ_GROUP, "1" ) );
        table.setAttribute( "groupDefaultWrite", setup.get( Constants.KEY_OBJECT_PARAMETER_RULE_WRITE_GROUP, "1" ) );
        Element data = createElement( table, "data" );
        // Only the id and title of each parameter are sent; type, comment and history are read but
        // not written out.
        for( ObjectParam param : new ParamManager( con ).getParamList() )
        {
            Element row = createElement( data, "row" );
            row.setAttribute( "id", String.valueOf( param.getId() ) );
            row.setAttribute( "title", param.getTitle() );
        }
    }
}
