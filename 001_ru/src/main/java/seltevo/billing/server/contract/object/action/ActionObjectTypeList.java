/*
 * Writes every object type as a list/item element with its id as text and its title, in the title
 * order that ObjectTypeManager returns.
 */
package seltevo.billing.server.contract.object.action;

import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.contract.object.bean.ObjectTypeManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ObjectType;

/**
 * Типы объектов договоров: list/item (id, title).
 */
public class ActionObjectTypeList
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        Element list = createElement( rootNode, "list" );
        // The manager is created on the action's connection for this one query and holds nothing
        // but that connection.
        for( ObjectType type : new ObjectTypeManager( con ).getTypeList() )
        {
            Element item = createElement( list, "item" );
            item.setAttribute( "id", String.valueOf( type.getId() ) );
            item.setAttribute( "title", type.getTitle() );
        }
    }
}
