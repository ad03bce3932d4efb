package ru.seltevo.bgbilling.kernel.contract.label.client;

import java.awt.BorderLayout;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.label.common.bean.ContractLabelTreeItem;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;
import ru.seltevo.common.Utils;
import seltevo.billing.module.common.CheckTree;
import seltevo.billing.module.common.ModTreeNode;

/**
 * Дерево меток договоров с отметками.
 */
public class ContractLabelTree
    extends JPanel
{
    private final ModTreeNode root = new ModTreeNode();
    private final CheckTree tree = new CheckTree( root );

    public ContractLabelTree()
    {
        super( new BorderLayout() );
        root.setText( "Метки договоров" );
        add( new JScrollPane( tree ), BorderLayout.CENTER );
    }

    /**
     * Дерево всех меток, загруженных сервисом.
     */
    public ContractLabelTree( ContractLabelService service )
    {
        this();
        try
        {
            setData( service.getContractLabelTreeItemList( -1, false ) );
        }
        catch( BGException e )
        {
            ClientUtils.showErrorMessageDialog( e );
        }
    }

    public void setData( List<ContractLabelTreeItem> items )
    {
        root.removeAllChildren();
        add( root, items );
        tree.setTreeTopNode( root );
    }

    private void add( ModTreeNode parent, List<ContractLabelTreeItem> items )
    {
        // a web service's empty list arrives as null
        for( ContractLabelTreeItem item : items != null ? items : List.<ContractLabelTreeItem>of() )
        {
            ModTreeNode node = new ModTreeNode();
            node.setAttribute( "id", String.valueOf( item.getId() ) );
            node.setText( item.getTitle() );
            node.setEn( true );
            parent.add( node );
            add( node, item.getChildren() );
        }
    }

    public List<Integer> getSelectedIds()
    {
        return Utils.toIntegerList( tree.getCodes() );
    }

    public void setSelectedIds( List<Integer> ids )
    {
        tree.setCodes( Utils.toString( ids ) );
    }

    /**
     * Коды отмеченных меток; withChildren - и всех меток под отмеченными.
     */
    public java.util.Set<Integer> getSelectedItems( boolean withChildren )
    {
        java.util.Set<Integer> result = new java.util.LinkedHashSet<>( getSelectedIds() );
        if( withChildren )
        {
            for( java.util.Enumeration<javax.swing.tree.TreeNode> e = root.breadthFirstEnumeration(); e.hasMoreElements(); )
            {
                ModTreeNode node = (ModTreeNode)e.nextElement();
                if( node.isChecked() )
                {
                    for( java.util.Enumeration<javax.swing.tree.TreeNode> c = node.breadthFirstEnumeration(); c.hasMoreElements(); )
                    {
                        String id = ((ModTreeNode)c.nextElement()).getAttribute( "id" );
                        if( id != null )
                        {
                            result.add( Integer.valueOf( id ) );
                        }
                    }
                }
            }
        }
        return result;
    }
}
