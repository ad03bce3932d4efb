/*
 * Shows the module's product spec tree in a tree table, with an editor holding a ProductSpecForm
 * below it. The refresh action fetches the tree root from ProductService and replaces the model
 * data. The toolbar sends its commands to the editor rather than to this panel. When the editor's
 * edit property changes, the tree is enabled or disabled from the event's old value, and the
 * form's menu actions are copied into this panel's action map.
 */
package ru.seltevo.oss.systems.inventory.product.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.EventHandler;
import java.beans.PropertyChangeListener;

import javax.swing.Icon;
import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTreeTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.treetable.BGTreeTableModel;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;
import ru.seltevo.oss.systems.inventory.product.common.service.ProductService;

/**
 * Продукты модуля: дерево спецификаций продуктов и редактор продукта (ProductSpecForm) под ним.
 * Копирование, вырезание и вставка - в контекстном меню дерева.
 */
public class ProductSpecPanel
    extends BGUPanel
{
    /**
     * Shared with the form through getProductSpecTreeTableModel; its root also supplies
     * getEntitySpecId.
     */
    private final ProductSpecTreeTableModel model = new ProductSpecTreeTableModel();

    public ProductSpecPanel( ClientContext context )
    {
        super( new GridBagLayout(), context );
    }

    @Override
    protected void jbInit()
    {
        BGUTreeTable table = new BGUTreeTable( model );
        BGEditor editor = new BGEditor();
        ProductSpecForm form = new ProductSpecForm( this, getContext() );
        editor.addForm( form );
        editor.setVisible( false );
        // действия контекстного меню формы - в меню дерева
        for( Object key : form.getActionMap().keys() )
        {
            // Only MenuAction entries are copied; ActionMap.put replaces any action this panel
            // already has under the same key.
            if( form.getActionMap().get( key ) instanceof AbstractBGUPanel.MenuAction )
            {
                getActionMap().put( key, form.getActionMap().get( key ) );
            }
        }

        BGDialogToolBar toolBar = new BGDialogToolBar();
        // Button action commands are forwarded to the editor, so the toolbar drives the form's
        // actions.
        toolBar.setDefaultButtons( e -> editor.performAction( e.getActionCommand() ), new BGDialogToolBar.ButtonData[0] );
        toolBar.setFloatable( false );
        toolBar.compact();

        add( toolBar, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 3, 3, 0, 3 ), 0, 0 ) );
        add( new JScrollPane( table ), new GridBagConstraints( 0, 1, 1, 1, 1, 0.4, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 3, 3, 0, 3 ), 0, 0 ) );
        add( editor, new GridBagConstraints( 0, 2, 1, 1, 1, 0.6, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 3, 3, 3, 3 ), 0, 0 ) );
        // Calls table.setEnabled with the event's old value: when edit goes from false to true the
        // tree is disabled, and it is enabled again when edit goes back to false.
        editor.addPropertyChangeListener( "edit", EventHandler.create( PropertyChangeListener.class, table, "enabled", "oldValue" ) );
        BGSwingUtilites.handleEdit( table, editor );

        // Loads the tree once the layout is built, through the refresh action registered in
        // initActions.
        performAction( "refresh" );
    }

    @Override
    protected void initActions()
    {
        // The module id is the only real argument; the other four are passed as null.
        new BGActionRefresh( e -> model.setData( getProductService().productSpecRoot( getContext().getModuleId(), null, null, null, null ) ) );
    }

    public ProductService getProductService()
    {
        return getContext().getPort( ProductService.class, 0 );
    }

    public ProductSpecTreeTableModel getProductSpecTreeTableModel()
    {
        return model;
    }

    /**
     * Спецификация атрибутов продуктов (задаётся сервером в корне дерева).
     */
    public int getEntitySpecId()
    {
        // Returns 0 until the first refresh sets a root.
        return model.getRoot() != null ? model.getRoot().getEntitySpecId() : 0;
    }

    static class ProductSpecTreeTableModel
        extends BGTreeTableModel<ProductSpec>
    {
        private final Icon folder = ClientUtils.getIcon( "fugue/tree" );
        private final Icon leaf = ClientUtils.getIcon( "fugue/leaf" );

        ProductSpecTreeTableModel()
        {
            super( ProductSpecTreeTableModel.class.getName() );
        }

        @Override
        protected void initColumns()
        {
            addColumn( "Продукт", ProductSpec.class, false );
            addColumn( "Идентификатор", "identifier", false );
            addColumn( "Комментарий", "comment", false );
            addColumnId();
        }

        @Override
        public Object getValue( ProductSpec value, int column )
            throws BGException
        {
            // Column 0 shows the title; the other columns read the properties named in
            // initColumns.
            return column == 0 ? value.getTitle() : super.getValue( value, column );
        }

        public ProductSpec getRoot()
        {
            return root;
        }

        @Override
        public Icon getIcon( ProductSpec value )
        {
            // The root, and any node with a non-null children list (even an empty one), get the
            // folder icon; the rest get the leaf icon.
            return value.getChildren() != null || value == root ? folder : leaf;
        }
    }
}
