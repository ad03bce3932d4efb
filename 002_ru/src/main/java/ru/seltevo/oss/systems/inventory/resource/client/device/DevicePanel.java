/*
 * Client panel for devices of a concrete device class D and type class T, laid out in three tabs:
 * a filtered device tree with an editor holding a DeviceForm, a table of device types, and a tree
 * of device groups. The refresh action turns the filter panel's attribute filters and main-tab
 * fields into a DeviceTreeFilter, asks DeviceService.deviceRoot for the tree and replaces the
 * model data. The public device methods wrap the service found by getWs and create instances of
 * the given classes by reflection. isLibrary, newMainForm and addFormTabs are public and
 * non-final, so a subclass can change them.
 */
package ru.seltevo.oss.systems.inventory.resource.client.device;

import seltevo.billing.module.common.BGTextArea;
import seltevo.billing.module.common.IntTextField;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.EventHandler;
import java.beans.PropertyChangeListener;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.BGUTreeTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGConfigEditor;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.client.treetable.BGTreeTableModel;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.systems.inventory.resource.common.bean.Device;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceGroup;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceTreeFilter;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceType;
import ru.seltevo.oss.systems.inventory.resource.common.service.DeviceService;

/**
 * Устройства: дерево устройств с фильтром и редактором устройства (DeviceForm), типы устройств и группы устройств.
 */
public class DevicePanel<D extends Device<D, T>, T extends DeviceType>
    extends BGUPanel
{
    /**
     * Режим панели: 2 - с выбором устройств по типу сервиса.
     */
    int mode = 0;

    /**
     * Package-visible so code in this package can reach the tree; it is filled only by refresh.
     */
    final DeviceTreeTableModel model = new DeviceTreeTableModel();

    /**
     * Both classes need a public no-argument constructor, because newDevice and newDeviceType
     * create instances through it.
     */
    private final Class<D> deviceClass;
    private final Class<T> deviceTypeClass;
    /**
     * Null until jbInit builds it; refresh checks for null and then sends an empty
     * DeviceTreeFilter.
     */
    private DeviceFilter<D, T> filter;

    public DevicePanel( ClientContext context, Class<D> deviceClass, Class<T> deviceTypeClass )
    {
        super( new BorderLayout(), context );
        this.deviceClass = deviceClass;
        this.deviceTypeClass = deviceTypeClass;
    }

    @Override
    protected void jbInit()
    {
        BGUTreeTable table = new BGUTreeTable( model );
        BGEditor editor = new BGEditor();
        editor.addForm( new DeviceForm<>( this, getContext() ) );
        editor.setVisible( false );

        BGDialogToolBar toolBar = new BGDialogToolBar();
        toolBar.setDefaultButtons( e -> editor.performAction( e.getActionCommand() ), new BGDialogToolBar.ButtonData[0] );
        toolBar.setFloatable( false );
        toolBar.compact();

        JPanel devices = new JPanel( new GridBagLayout() );
        devices.add( toolBar, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 3, 3, 0, 3 ), 0, 0 ) );
        devices.add( new JScrollPane( table ), new GridBagConstraints( 0, 1, 1, 1, 1, 0.4, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 3, 3, 0, 3 ), 0, 0 ) );
        devices.add( editor, new GridBagConstraints( 0, 2, 1, 1, 1, 0.6, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 3, 3, 3, 3 ), 0, 0 ) );
        // Calls table.setEnabled with the event's old value, so the tree is disabled when edit
        // turns true and enabled again when it turns false.
        editor.addPropertyChangeListener( "edit", EventHandler.create( PropertyChangeListener.class, table, "enabled", "oldValue" ) );
        BGSwingUtilites.handleEdit( table, editor );

        filter = new DeviceFilter<>( this, getContext() );
        // "X" очищает фильтр и показывает все устройства
        Action clear = filter.getActionMap().get( "clear" );
        filter.new BGDefaultAction( "clear", "X", e -> {
            clear.actionPerformed( e );
            performAction( "refresh" );
        } );
        JTabbedPane tabs = new JTabbedPane();
        // The filter sits on the left; the device tree and editor sit on the right.
        tabs.addTab( "Устройства", new JSplitPane( JSplitPane.HORIZONTAL_SPLIT, filter, devices ) );
        tabs.addTab( "Типы устройств", new DeviceTypePanel() );
        tabs.addTab( "Группы устройств", new DeviceGroupPanel() );
        add( tabs, BorderLayout.CENTER );

        performAction( "refresh" );
        // атрибуты для фильтра - когда панель фильтра построена
        SwingUtilities.invokeLater( () -> filter.performAction( "refresh" ) );
    }

    @Override
    protected void initActions()
    {
        new BGActionRefresh( e -> {
            // A fresh DeviceTreeFilter is built on every refresh, so no condition carries over
            // from the previous one.
            DeviceTreeFilter treeFilter = new DeviceTreeFilter();
            if( filter != null )
            {
                // Attribute conditions come from the filter panel's getFilters.
                treeFilter.getEntityFilter().addAll( filter.getFilters() );
                // вкладка "Общее": "---"/"Любой" (код меньше или равен 0) и пустое поле - без условия
                treeFilter.setIdentifier( filter.mainFilter.identifier.getText() );
                treeFilter.setHost( filter.mainFilter.host.getText() );
                IdTitle type = filter.mainFilter.deviceType.getSelectedItem();
                // A selected type with id 0 or more is sent as is; no selection or a negative id
                // becomes -1. Example: id 5 gives 5, and id -1 gives -1.
                treeFilter.setDeviceTypeId( type != null && type.getId() >= 0 ? type.getId() : -1 );
                IdTitle active = filter.mainFilter.deviceActive.getSelectedItem();
                // No selection gives 0; otherwise the item's id is sent unchanged.
                treeFilter.setDeviceActive( active != null ? active.getId() : 0 );
                // The ids of all checked groups are added.
                treeFilter.getDeviceGroupIds().addAll( filter.mainFilter.deviceGroup.getChecked() );
            }
            // The returned root replaces the whole tree model data.
            model.setData( getWs().deviceRoot( treeFilter ) );
        } );
    }

    @SuppressWarnings( "unchecked" )
    public DeviceService<D, T> getWs()
    {
        return getContext().getPort( DeviceService.class );
    }

    /**
     * Справочник устройств без переопределений у устройств.
     */
    public boolean isLibrary()
    {
        // Returns true here; a subclass can return false.
        return true;
    }

    /**
     * Основная вкладка редактора устройства; её пункты контекстного меню - в меню дерева устройств.
     */
    public BGUPanel newMainForm( AtomicReference<D> currentRef )
    {
        // Each call builds a new form and copies its MenuAction entries into this panel's action
        // map. These replace the entries of any form made earlier, so the actions under those keys
        // belong to the latest form.
        DeviceFormMain<D, T> form = new DeviceFormMain<>( this, currentRef, getContext().getModule() );
        for( Object key : form.getActionMap().keys() )
        {
            if( form.getActionMap().get( key ) instanceof AbstractBGUPanel.MenuAction )
            {
                getActionMap().put( key, form.getActionMap().get( key ) );
            }
        }
        return form;
    }

    /**
     * Дополнительные вкладки редактора устройства: у справочника ядра их нет.
     */
    public void addFormTabs( JTabbedPane pane, List<BGUPanel> panels, AtomicReference<D> currentRef )
    {
    }

    public D newDevice()
        throws ReflectiveOperationException
    {
        // Reflection failures, such as a missing public no-argument constructor, reach the caller
        // as ReflectiveOperationException.
        return deviceClass.getConstructor().newInstance();
    }

    /**
     * deviceGet, deviceUpdate, deviceDelete and deviceMove each forward to the service from getWs,
     * which looks the port up again on every call; a BGException passes to the caller uncaught.
     */
    public D deviceGet( int id )
        throws BGException
    {
        return getWs().deviceGet( id );
    }

    public int deviceUpdate( D device )
        throws BGException
    {
        return getWs().deviceUpdate( device );
    }

    public void deviceDelete( int id )
        throws BGException
    {
        getWs().deviceDelete( id );
    }

    public void deviceMove( int parentId, Set<Integer> ids )
        throws BGException
    {
        getWs().deviceMove( parentId, ids );
    }

    public Class<T> getDeviceTypeClass()
    {
        return deviceTypeClass;
    }

    public T newDeviceType( int id, String title )
    {
        try
        {
            // Unlike in newDevice, reflection failures here are wrapped in the unchecked
            // IllegalStateException, so callers such as the type panel's new action need no catch.
            T type = deviceTypeClass.getConstructor().newInstance();
            type.setId( id );
            type.setTitle( title );
            return type;
        }
        catch( ReflectiveOperationException e )
        {
            throw new IllegalStateException( e );
        }
    }

    /**
     * An inner class, not a static one, because it is typed by the panel's D.
     */
    class DeviceTreeTableModel
        extends BGTreeTableModel<D>
    {
        private final Icon folder = ClientUtils.getIcon( "fugue/tree" );
        private final Icon leaf = ClientUtils.getIcon( "fugue/leaf" );

        DeviceTreeTableModel()
        {
            super( DeviceTreeTableModel.class.getName() );
        }

        @Override
        protected void initColumns()
        {
            addColumn( "Устройство", Device.class, false );
            addColumn( "Хост/порт", "host", false );
            addColumn( "Комментарий", "comment", false );
            addColumnId();
        }

        @Override
        public Object getValue( D value, int column )
            throws BGException
        {
            // Column 0 shows the device title; the others read the properties named in
            // initColumns.
            return column == 0 ? value.getTitle() : super.getValue( value, column );
        }

        public D getRoot()
        {
            return root;
        }

        @Override
        public Icon getIcon( D value )
        {
            // The root and devices with type id 0 get the folder icon; any device with a nonzero
            // type id gets the leaf icon, even one with children. Example: a device with type id 3
            // and child devices still shows as a leaf.
            return value == root || value.getDeviceTypeId() == 0 ? folder : leaf;
        }
    }

    /**
     * Типы устройств: новый, правка и удаление (тип, который используют устройства, сервер удалить не даёт).
     */
    class DeviceTypePanel
        extends BGUPanel
    {
        /**
         * Columns read the type's id, title, deviceManagerClass and deviceEntitySpecId properties.
         */
        private final BGTableModel<T> types = new BGTableModel<>( "deviceType" )
        {
            @Override
            protected void initColumns()
            {
                addColumnId();
                addColumn( "Название", -1, 250, -1, "title", false );
                addColumn( "Класс менеджера", -1, 250, -1, "deviceManagerClass", false );
                addColumn( "Спецификация атрибутов", -1, 100, -1, "deviceEntitySpecId", false );
            }
        };

        DeviceTypePanel()
        {
            super( new BorderLayout() );
        }

        @Override
        protected void jbInit()
        {
            BGUTable table = new BGUTable( types );
            BGDialogToolBar toolBar = new BGDialogToolBar();
            // Toolbar commands run this type panel's own actions, not the device editor's.
            toolBar.setDefaultButtons( e -> performAction( e.getActionCommand() ), new BGDialogToolBar.ButtonData[0] );
            toolBar.setFloatable( false );
            add( toolBar, BorderLayout.NORTH );
            add( new JScrollPane( table ), BorderLayout.CENTER );
            BGSwingUtilites.handleEdit( table, this );
            performAction( "refresh" );
        }

        @Override
        protected void initActions()
        {
            new BGActionRefresh( e -> types.setData( getWs().deviceTypeList() ) );
            // A new type starts with id 0 and an empty title.
            new BGActionNew( e -> new DeviceTypeEditor( "Новый тип устройства", newDeviceType( 0, "" ) ).open() );
            new BGActionEdit( e -> {
                if( types.getSelectedRow() != null )
                {
                    // The type is fetched again from the server by id, so the dialog edits a fresh
                    // object rather than the table row.
                    new DeviceTypeEditor( "Тип устройства", getWs().deviceTypeGet( types.getSelectedRow().getId() ) ).open();
                }
            } );
            new BGActionDelete( e -> {
                if( types.getSelectedRow() != null && BGSwingUtilites.confirmDelete( "тип устройства", types.getSelectedRow() ) )
                {
                    // The table is reloaded only after the server call returns; if the call
                    // throws, the refresh below does not run.
                    getWs().deviceTypeDelete( types.getSelectedRow().getId() );
                    performAction( "refresh" );
                }
            } );
        }

        /**
         * Dialog that copies the type's fields into inputs in doDialogPanel, then writes them back
         * and saves them in doApply.
         */
        class DeviceTypeEditor
            extends BGEditorDialog<T>
        {
            private final BGTextField title = new BGTextField( 40 );
            private final BGTextField managerClass = new BGTextField( 40 );
            private final IntTextField entitySpecId = new IntTextField();
            private final BGConfigEditor config = new BGConfigEditor();

            DeviceTypeEditor( String title, T data )
            {
                super( title, data );
            }

            @Override
            public void doDialogPanel()
            {
                addField( "Название:", title );
                addField( "Класс менеджера устройства:", managerClass );
                addField( "Спецификация атрибутов устройств (код):", entitySpecId );
                config.setPreferredSize( new java.awt.Dimension( 400, 150 ) );
                addField( "Конфигурация:", config );
                // Inputs are filled from the type after they are added.
                title.setText( data.getTitle() );
                managerClass.setText( data.getDeviceManagerClass() );
                entitySpecId.setValue( data.getDeviceEntitySpecId() );
                config.setText( data.getConfig() );
            }

            @Override
            public boolean doApply()
                throws Exception
            {
                // A blank title shows an error and returns false before any field is written or
                // saved.
                if( title.getText().trim().isEmpty() )
                {
                    ClientUtils.showErrorMessageDialog( "Введите название" );
                    return false;
                }
                // The title and manager class are trimmed; the configuration text is stored as
                // typed.
                data.setTitle( title.getText().trim() );
                data.setDeviceManagerClass( managerClass.getText().trim() );
                data.setDeviceEntitySpecId( entitySpecId.getValue() );
                data.setConfig( config.getText() );
                getWs().deviceTypeUpdate( data );
                // Qualified with DeviceTypePanel.this so the refresh runs on the type panel rather
                // than being looked up on the dialog.
                DeviceTypePanel.this.performAction( "refresh" );
                return true;
            }
        }
    }

    /**
     * Группы устройств: дерево, новая (во выбранную группу), правка и удаление.
     */
    class DeviceGroupPanel
        extends BGUPanel
    {
        private final BGTreeTableModel<DeviceGroup> groups = new BGTreeTableModel<>( "deviceGroup" )
        {
            @Override
            protected void initColumns()
            {
                addColumn( "Группа", DeviceGroup.class, false );
                addColumn( "Комментарий", "comment", false );
                addColumnId();
            }
        };

        DeviceGroupPanel()
        {
            super( new BorderLayout() );
        }

        @Override
        protected void jbInit()
        {
            BGUTreeTable table = new BGUTreeTable( groups );
            BGDialogToolBar toolBar = new BGDialogToolBar();
            toolBar.setDefaultButtons( e -> performAction( e.getActionCommand() ), new BGDialogToolBar.ButtonData[0] );
            toolBar.setFloatable( false );
            add( toolBar, BorderLayout.NORTH );
            add( new JScrollPane( table ), BorderLayout.CENTER );
            BGSwingUtilites.handleEdit( table, this );
            performAction( "refresh" );
        }

        @Override
        protected void initActions()
        {
            new BGActionRefresh( e -> groups.setData( getWs().deviceGroupRoot() ) );
            new BGActionNew( e -> {
                DeviceGroup group = new DeviceGroup();
                // A new group goes under the selected group, or gets parent id 0 when nothing is
                // selected.
                group.setParentId( groups.getSelectedRow() != null ? groups.getSelectedRow().getId() : 0 );
                new DeviceGroupEditor( "Новая группа устройств", group ).open();
            } );
            new BGActionEdit( e -> {
                // Only rows with an id above 0 can be edited; a row with id 0 or less, such as a
                // top node with id 0, is ignored.
                if( groups.getSelectedRow() != null && groups.getSelectedRow().getId() > 0 )
                {
                    new DeviceGroupEditor( "Группа устройств", getWs().deviceGroupGet( groups.getSelectedRow().getId() ) ).open();
                }
            } );
            new BGActionDelete( e -> {
                DeviceGroup group = groups.getSelectedRow();
                // Uses the same id rule as edit; the group is deleted on the server only after
                // confirmation, and then the tree is reloaded.
                if( group != null && group.getId() > 0 && BGSwingUtilites.confirmDelete( "группу устройств", group ) )
                {
                    getWs().deviceGroupDelete( group.getId() );
                    performAction( "refresh" );
                }
            } );
        }

        class DeviceGroupEditor
            extends BGEditorDialog<DeviceGroup>
        {
            private final BGTextField title = new BGTextField( 40 );
            private final BGTextArea comment = new BGTextArea( 3, 40 );

            DeviceGroupEditor( String title, DeviceGroup data )
            {
                super( title, data );
            }

            @Override
            public void doDialogPanel()
            {
                // Labels and inputs stack in one column through RELATIVE grid rows; only the
                // comment area has vertical weight, so it takes any extra height.
                panel.add( new JLabel( "Название:" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
                panel.add( title, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 2, 0, 0, 0 ), 0, 0 ) );
                panel.add( new JLabel( "Комментарий:" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
                panel.add( new JScrollPane( comment ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 2, 0, 0, 0 ), 0, 0 ) );
                title.setText( data.getTitle() );
                comment.setText( data.getComment() );
            }

            @Override
            public boolean doApply()
                throws Exception
            {
                // A blank title stops with an error before anything is saved; the comment is
                // stored untrimmed.
                if( title.getText().trim().isEmpty() )
                {
                    ClientUtils.showErrorMessageDialog( "Введите название" );
                    return false;
                }
                data.setTitle( title.getText().trim() );
                data.setComment( comment.getText() );
                getWs().deviceGroupUpdate( data );
                // Reloads the group tree through the outer panel's refresh action.
                DeviceGroupPanel.this.performAction( "refresh" );
                return true;
            }
        }
    }
}
