/*
 * Check-box tree of tariff plan labels built from TariffLabelItem trees. setData adds one node per
 * item, stores its id in the node's id attribute, and checks the selected items through the tree's
 * codes. getSelectedItems turns checked nodes back into items. addLabel adds checked nodes with
 * negative ids, which getSelectedItems reports as id 0 so they can be created on save.
 */
package ru.seltevo.bgbilling.kernel.tariff.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.tree.TreePath;

import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffLabelItem;
import ru.seltevo.common.Utils;
import seltevo.billing.module.common.CheckTree;
import seltevo.billing.module.common.ModTreeNode;

/**
 * Дерево меток тарифных планов с отметками; новые метки (ещё без кода) получают отрицательные коды.
 */
public class TariffLabelTree
    extends CheckTree
{
    private final ModTreeNode root;
    /**
     * Counter for new labels: it is decremented before use, so the first added label gets -1 and
     * the next -2, keeping them apart from stored ids in this tree.
     */
    private int newId = 0;

    public TariffLabelTree()
    {
        this( new ModTreeNode() );
    }

    private TariffLabelTree( ModTreeNode root )
    {
        super( root );
        this.root = root;
        root.setText( "Метки тарифов" );
    }

    /**
     * Метки с отметками выбранных (selected).
     */
    public void setData( List<TariffLabelItem> items )
    {
        root.removeAllChildren();
        List<Integer> selected = new ArrayList<>();
        add( root, items, selected );
        setTreeTopNode( root );
        // Selected ids are gathered during the whole recursive build and applied once, after every
        // node exists.
        setCodes( Utils.toString( selected ) );
        // getRowCount is re-read on each pass, so rows revealed by expanding a node are expanded
        // in turn and the whole tree ends up open.
        for( int i = 0; i < getRowCount(); i++ )
        {
            expandRow( i );
        }
    }

    private void add( ModTreeNode parent, List<TariffLabelItem> items, List<Integer> selected )
    {
        // a web service's empty list arrives as null
        for( TariffLabelItem item : items != null ? items : Collections.<TariffLabelItem>emptyList() )
        {
            ModTreeNode node = new ModTreeNode();
            node.setAttribute( "id", String.valueOf( item.getId() ) );
            node.setText( item.getTitle() );
            node.setEn( true );
            parent.add( node );
            if( item.isSelected() )
            {
                selected.add( item.getId() );
            }
            add( node, item.getChildren(), selected );
        }
    }

    public List<Integer> getSelectedIds()
    {
        return Utils.toIntegerList( getCodes() );
    }

    /**
     * Отмеченные метки (новые - с кодом 0 и кодом родителя).
     */
    public List<TariffLabelItem> getSelectedItems()
    {
        List<TariffLabelItem> result = new ArrayList<>();
        List<Integer> ids = getSelectedIds();
        // The depth-first enumeration yields children before their parents; the reverse below puts
        // each parent ahead of its children.
        for( java.util.Enumeration<?> e = root.depthFirstEnumeration(); e.hasMoreElements(); )
        {
            ModTreeNode node = (ModTreeNode)e.nextElement();
            int id = Utils.parseInt( node.getAttribute( "id" ), 0 );
            // The root has no id attribute and parses to 0, so it is excluded by identity rather
            // than by id.
            if( node != root && ids.contains( id ) )
            {
                TariffLabelItem item = new TariffLabelItem();
                item.setId( Math.max( id, 0 ) );
                item.setTitle( node.getText() );
                item.setSelected( true );
                ModTreeNode parent = (ModTreeNode)node.getParent();
                // The parent id is 0 for top-level labels, and also when the parent is a new,
                // unsaved label, because its negative id is clamped to 0.
                item.setParentId( parent != root ? Math.max( Utils.parseInt( parent.getAttribute( "id" ), 0 ), 0 ) : 0 );
                result.add( item );
            }
        }
        Collections.reverse( result );
        return result;
    }

    /**
     * Новая отмеченная метка под выбранной меткой (или в корне).
     */
    public void addLabel( String title )
    {
        TreePath path = getSelectionPath();
        ModTreeNode parent = path != null && path.getLastPathComponent() instanceof ModTreeNode ? (ModTreeNode)path.getLastPathComponent() : root;
        ModTreeNode node = new ModTreeNode();
        node.setAttribute( "id", String.valueOf( --newId ) );
        node.setText( title );
        node.setEn( true );
        node.setChecked( true );
        parent.add( node );
        ((javax.swing.tree.DefaultTreeModel)getModel()).reload();
        for( int i = 0; i < getRowCount(); i++ )
        {
            expandRow( i );
        }
    }

    public void setPopupMenu( JPopupMenu popupMenu )
    {
        setComponentPopupMenu( popupMenu );
    }
}
