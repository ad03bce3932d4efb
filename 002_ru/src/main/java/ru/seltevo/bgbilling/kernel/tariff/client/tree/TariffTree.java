/*
 * Edits a plan's tariff tree held on the server through XML requests that all carry the module and
 * tree_id. init must be called first: it stores the editor panel whose context sends the requests,
 * builds the toolbar and double-click handling, and loads the nodes. Each add, change or delete is
 * sent at once and followed by a full reload; a successful change sets needFlush and fires a
 * "needFlush" property change, which flush clears once the server accepts FlushTariffTree.
 */
package ru.seltevo.bgbilling.kernel.tariff.client.tree;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.JTree;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Тарифное дерево плана: узлы (класс узла и его параметры key=value по строкам) с дочерними.
 * Правки сохраняются сразу (XML TariffTreeNodes, UpdateTariffTreeNode, DeleteTariffTreeNode); после них свойство
 * "needFlush" - true, пока flush() не оповестит сервер (FlushTariffTree).
 */
public class TariffTree
    extends JPanel
{
    /**
     * Class names offered in the node editor; the combo is editable, so any other class name can
     * be typed as well.
     */
    private static final String[] TYPES = { "ru.seltevo.bgbilling.kernel.tariff.server.tree.StatusTariffTreeNode",
                                            "ru.seltevo.bgbilling.kernel.tariff.server.tree.npay.MonthModeCostTariffTreeNode" };

    /**
     * Set by init; every request goes through this panel's context, so no method that talks to the
     * server works before init.
     */
    private BGUPanel editor;
    private int treeId;
    private boolean needFlush = false;
    private final DefaultMutableTreeNode root = new DefaultMutableTreeNode( "Дерево" );
    private final JTree tree = new JTree( root );

    /**
     * Only the layout is set here; the UI is built and the data loaded in init.
     */
    public TariffTree()
    {
        super( new BorderLayout() );
    }

    public void init( BGUPanel editor, int treeId )
    {
        this.editor = editor;
        this.treeId = treeId;
        JToolBar tools = new JToolBar();
        tools.setFloatable( false );
        // The selected node becomes the parent of the new one; with nothing selected the new node
        // goes directly under the root.
        tools.add( button( "Добавить узел", () -> edit( null, selected() ) ) );
        tools.add( button( "Изменить", () -> {
            Node node = selected();
            if( node != null )
            {
                edit( node, null );
            }
        } ) );
        tools.add( button( "Удалить", this::delete ) );
        tree.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseClicked( MouseEvent e )
            {
                if( e.getClickCount() == 2 && selected() != null )
                {
                    edit( selected(), null );
                }
            }
        } );
        add( tools, BorderLayout.NORTH );
        add( new JScrollPane( tree ), BorderLayout.CENTER );
        load();
    }

    public JComponent getViewable()
    {
        return this;
    }

    public boolean isNeedFlush()
    {
        return needFlush;
    }

    /**
     * Оповещает сервер об изменении дерева.
     */
    public void flush()
    {
        Request request = request( "FlushTariffTree" );
        // needFlush stays true if the server does not report success, so flush can be called
        // again.
        if( ClientUtils.checkStatus( context().getDocument( request ) ) )
        {
            setNeedFlush( false );
        }
    }

    private void setNeedFlush( boolean value )
    {
        boolean old = needFlush;
        needFlush = value;
        // Listeners hear only real changes, since firePropertyChange skips equal boolean values.
        firePropertyChange( "needFlush", old, value );
    }

    private ClientContext context()
    {
        return editor.getContext();
    }

    /**
     * Every request names the context's module, the action and this tree's id.
     */
    private Request request( String action )
    {
        Request request = new Request();
        request.setModule( context().getModule() );
        request.setAction( action );
        request.setAttribute( "tree_id", treeId );
        return request;
    }

    private void load()
    {
        // Old nodes are removed even if the load fails, so a failed request leaves an empty tree.
        root.removeAllChildren();
        Document doc = context().getDocument( request( "TariffTreeNodes" ) );
        if( ClientUtils.checkStatus( doc ) )
        {
            Map<Integer, DefaultMutableTreeNode> nodes = new HashMap<>();
            // Id 0 maps to the root so top-level nodes, which carry parent 0, attach to it.
            nodes.put( 0, root );
            for( Element element : XMLUtils.elements( XMLUtils.selectNode( doc, "//nodes" ).getChildNodes() ) )
            {
                // Missing or non-numeric id and mid attributes become 0.
                Node node = new Node( Utils.parseInt( element.getAttribute( "id" ), 0 ), element.getAttribute( "type" ), element.getAttribute( "data" ),
                                      Utils.parseInt( element.getAttribute( "mid" ), 0 ) );
                DefaultMutableTreeNode treeNode = new DefaultMutableTreeNode( node );
                nodes.put( node.id, treeNode );
                // A parent is found only if it came earlier in the list; otherwise the node goes
                // under the root. Example: id 5 with parent 0 followed by id 6 with parent 5 puts
                // node 6 under node 5.
                nodes.getOrDefault( Utils.parseInt( element.getAttribute( "parent" ), 0 ), root ).add( treeNode );
            }
        }
        ((DefaultTreeModel)tree.getModel()).reload();
        // getRowCount grows as rows expand, so this loop reaches and expands nodes at every depth.
        for( int i = 0; i < tree.getRowCount(); i++ )
        {
            tree.expandRow( i );
        }
    }

    private Node selected()
    {
        TreePath path = tree.getSelectionPath();
        // The root holds a String, not a Node, so selecting the root gives null.
        Object value = path != null ? ((DefaultMutableTreeNode)path.getLastPathComponent()).getUserObject() : null;
        return value instanceof Node ? (Node)value : null;
    }

    /**
     * Правка узла node или новый узел под parent (null - корневой).
     */
    private void edit( Node node, Node parent )
    {
        JComboBox<String> type = new JComboBox<>( TYPES );
        type.setEditable( true );
        JTextField module = new JTextField( 5 );
        JTextArea data = new JTextArea( 8, 40 );
        // Editing fills the form from the node; a new node starts with module 0, the first class
        // in the list and no parameters.
        if( node != null )
        {
            type.setSelectedItem( node.type );
            module.setText( String.valueOf( node.moduleId ) );
            data.setText( node.data );
        }
        else
        {
            module.setText( "0" );
        }
        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( new JLabel( "Класс узла:" ), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 3, 3, 3, 3 ), 0, 0 ) );
        panel.add( type, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 3, 3, 3, 3 ), 0, 0 ) );
        panel.add( new JLabel( "Модуль:" ), new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 3, 3, 3, 3 ), 0, 0 ) );
        panel.add( module, new GridBagConstraints( 1, 1, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 3, 3, 3, 3 ), 0, 0 ) );
        panel.add( new JLabel( "Параметры:" ), new GridBagConstraints( 0, 2, 1, 1, 0, 0, GridBagConstraints.NORTHWEST, GridBagConstraints.NONE, new Insets( 3, 3, 3, 3 ), 0, 0 ) );
        panel.add( new JScrollPane( data ), new GridBagConstraints( 1, 2, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 3, 3, 3, 3 ), 0, 0 ) );
        if( JOptionPane.showConfirmDialog( this, panel, node != null ? "Узел дерева" : "Новый узел дерева", JOptionPane.OK_CANCEL_OPTION,
                                           JOptionPane.PLAIN_MESSAGE ) != JOptionPane.OK_OPTION )
        {
            return;
        }
        Request request = request( "UpdateTariffTreeNode" );
        // Id 0 asks for a new node; an existing node keeps its id and its current parent, read
        // from the selection.
        request.setAttribute( "id", node != null ? node.id : 0 );
        // For a new node the parent is the passed node's id, or 0 for the root.
        request.setAttribute( "parent", node != null ? parentId( node ) : parent != null ? parent.id : 0 );
        // Non-numeric module text is sent as 0.
        request.setAttribute( "mid", Utils.parseInt( module.getText().trim(), 0 ) );
        request.setAttribute( "type", String.valueOf( type.getSelectedItem() ).trim() );
        request.setAttribute( "data", data.getText() );
        if( ClientUtils.checkStatus( context().getDocument( request ) ) )
        {
            setNeedFlush( true );
        }
        // Reloads whether or not the server accepted the change.
        load();
    }

    /**
     * Reads the parent from the current selection path rather than from node, which matches only
     * while node is the selected node, as it is for every caller here; a parent that is the root
     * yields 0.
     */
    private int parentId( Node node )
    {
        TreePath path = tree.getSelectionPath();
        Object parent = path != null && path.getParentPath() != null ? ((DefaultMutableTreeNode)path.getParentPath().getLastPathComponent()).getUserObject() : null;
        return parent instanceof Node ? ((Node)parent).id : 0;
    }

    private void delete()
    {
        Node node = selected();
        // Deleting needs a selected node and confirmation; the prompt says the node's children go
        // with it.
        if( node == null || !ClientUtils.confirm( "Удалить узел с его дочерними узлами?", "Удаление" ) )
        {
            return;
        }
        Request request = request( "DeleteTariffTreeNode" );
        request.setAttribute( "id", node.id );
        if( ClientUtils.checkStatus( context().getDocument( request ) ) )
        {
            setNeedFlush( true );
        }
        load();
    }

    private static JButton button( String title, Runnable action )
    {
        JButton button = new JButton( title );
        button.addActionListener( e -> action.run() );
        return button;
    }

    /**
     * Узел дерева: код, класс, параметры, модуль.
     */
    private record Node( int id, String type, String data, int moduleId )
    {
        @Override
        public String toString()
        {
            // Shows the text after the last dot; with no dot lastIndexOf gives -1, so the whole
            // class string is used.
            String title = type.substring( type.lastIndexOf( '.' ) + 1 );
            // Parameter lines are joined with "; ", e.g. type "a.b.StatusTariffTreeNode" with data
            // "x=1\ny=2" shows "StatusTariffTreeNode [x=1; y=2]", and empty data shows the name
            // alone.
            String params = data.replace( "\n", "; " ).trim();
            return title + (params.isEmpty() ? "" : " [" + params + "]");
        }
    }
}
