/*
 * Lists every contract parameter group from ContractParameterGroupDirectory as a copy pattern.
 * Each item carries the group's id, its title, and its attribute ids formatted by Utils.toString.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroup;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.parameter.ContractParameterGroupDirectory;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;

/**
 * Наборы параметров для копирования между договорами - группы параметров: list/item (title, pids - коды параметров через запятую).
 */
public class ActionGetContractParameterCopyPatternList
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        Element list = createElement( rootNode, "list" );
        // The directory uses the action's connection and is not closed here.
        for( ContractParameterGroup group : new ContractParameterGroupDirectory( con ).list() )
        {
            Element item = createElement( list, "item" );
            item.setAttribute( "id", String.valueOf( group.getId() ) );
            item.setAttribute( "title", group.getTitle() );
            // The ids keep the order of the group's attribute list.
            item.setAttribute( "pids", Utils.toString( group.getAttributeList().stream().map( EntitySpecAttr::getId ).toList() ) );
        }
    }
}
