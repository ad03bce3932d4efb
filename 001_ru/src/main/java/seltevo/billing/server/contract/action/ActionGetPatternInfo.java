/*
 * Looks up the contract pattern whose id arrives in request parameter pid and writes it into the
 * response as one pattern element with its id and title. The top-level elements of the pattern's
 * stored XML data are then copied under that element. An unknown id ends the action with a
 * user-facing message instead of an empty element.
 */
package seltevo.billing.server.contract.action;

import seltevo.billing.server.contract.action.base.ActionBase;

import java.sql.SQLException;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.contract.pattern.server.bean.ContractPatternManager;

/**
 * Шаблон договора pid: элемент pattern (id, title) с XML-данными шаблона (объекты, плагины, модули, метки).
 */
public class ActionGetPatternInfo
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        ContractPattern pattern = new ContractPatternManager( con ).getPattern( getIntParameter( "pid", -1 ) );
        if( pattern == null )
        {
            throw new BGMessageException( "Шаблон не найден" );
        }
        Element element = createElement( rootNode, "pattern" );
        element.setAttribute( "id", String.valueOf( pattern.getId() ) );
        element.setAttribute( "title", pattern.getTitle() );
        if( pattern.getData() != null )
        {
            // Only element children are copied, so text nodes such as whitespace between tags are
            // skipped. importNode is needed because these nodes belong to the pattern's own
            // document, and DOM refuses to append a node owned by another document.
            for( Node child = pattern.getData().getDocumentElement().getFirstChild(); child != null; child = child.getNextSibling() )
            {
                if( child.getNodeType() == Node.ELEMENT_NODE )
                {
                    element.appendChild( rootNode.getOwnerDocument().importNode( child, true ) );
                }
            }
        }
    }
}
