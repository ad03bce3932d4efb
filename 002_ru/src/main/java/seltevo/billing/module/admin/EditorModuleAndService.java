/*
 * Runs an admin editor for billing modules and their services: a module table on the left and, for
 * the selected module, a service table on the right. Each toolbar button, menu call and editor
 * dialog runs a named DefaultAction registered in initActions and started through performAction.
 * Choosing a module row sends "service.refresh" with the "async" command, which loads that
 * module's services on a SwingWorker. Any other call to "service.refresh" reloads synchronously,
 * so copy, delete and the service editor can select a row right after reloading. ModuleEditor and
 * ServiceEditor change the row object in place, save it through ModuleService or ServiceService,
 * then reload and select the saved row by id.
 */
package seltevo.billing.module.admin;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.KeyboardFocusManager;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingWorker;
import javax.swing.event.ListSelectionEvent;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGConfigEditorPane;
import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.event.UpdateMenuTolbarEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.bgbilling.kernel.module.common.service.ServiceService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;

/**
 * The panel owns both table models, and the nested editors and models are inner classes that share
 * them. The module table's selection is the context for every service action: with no module
 * selected, the service list is empty and "service.new" does nothing.
 */
class EditorModuleAndService
    extends BGUPanel
{
    /**
     * Filled on first use by getModuleService and then reused. ServiceService is not cached here
     * but is looked up again on each call.
     */
    private ModuleService moduleService = null;

    /**
     * Rows are BGModule objects. The selected row here drives the service table and is the target
     * of the "edit" and "delete" actions.
     */
    private ModuleTableModel modulesModel;
    private ServicesTableModel servicesModel;

    public EditorModuleAndService()
    {
        // Both models must be set before the table panels are built, because getModulePanel and
        // getServicePanel create their BGUTables directly over these fields.
        modulesModel = new ModuleTableModel( ModuleTableModel.class.getName() );
        servicesModel = new ServicesTableModel(ServicesTableModel.class.getName() );

        build();
    }

    protected void jbInit()
    {
        setLayout( new GridBagLayout() );
        // Both columns get weightx 0.5, so extra width is split evenly between the module and
        // service panes, and both stretch fully with BOTH fill.
        add( BGSwingUtilites.wrapBorder(
                getModulePanel(),
                "Модули"
            ),
            new GridBagConstraints( 0, 0, 1, 1, 0.5, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        add( BGSwingUtilites.wrapBorder(
                getServicePanel(),
                "Услуги"
            ),
            new GridBagConstraints( 1, 0, 1, 1, 0.5, 1.0, GridBagConstraints.CENTER,
                GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        // As a focus cycle root, tabbing stays inside this panel instead of leaving it for
        // surrounding components.
        setFocusCycleRoot( true );
    }

    private JPanel getModulePanel()
    {
        final BGUTable modulesTable = new BGUTable( modulesModel );
        modulesTable.getSelectionModel().addListSelectionListener(
            (ListSelectionEvent e) ->
            {
                // Selection changes fire several events while the user is still dragging. Acting
                // only once adjusting ends means one service reload per finished selection, not
                // one per intermediate event.
                if( !e.getValueIsAdjusting() )
                {
                    performAction( "service.refresh", "async" );
                }
            }
        );

        JPanel panel = new JPanel( new BorderLayout() );
        panel.add( new JScrollPane( modulesTable ), BorderLayout.CENTER );

        return panel;
    }

    private JPanel getServicePanel()
    {
        // The services pane puts a non-floating toolbar in row 0 with weighty 0 and the table in
        // row 1 with weighty 1.0, so only the table grows vertically.
        BGUTable servicesTable = new BGUTable( servicesModel );
        BGDialogToolBar toolBar = new BGDialogToolBar();
        toolBar.setFloatable( false );

        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( toolBar, new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
            GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 3, 0 ), 0, 0 ) );
        panel.add( new JScrollPane( servicesTable ), new GridBagConstraints( 0, 1, 1, 1, 1.0, 1.0,
            GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        BGSwingUtilites.handleEdit( servicesTable, this, "service.edit" );
        // Buttons are made in the order given. The "separator" entry splits the create, edit and
        // delete group from copy and refresh.
        BGSwingUtilites.buildToolBar( toolBar, this, "service.new", "service.edit", "service.delete",
            "separator", "service.copy", "service.refresh");
        toolBar.compact();

        return panel;
    }

    /**
     * Lazily asks the context for the ModuleService port once and keeps it in the field for later
     * calls.
     */
    private ModuleService getModuleService()
    {
        if( moduleService == null )
        {
            moduleService = getContext().getPort( ModuleService.class, 0 );
        }

        return moduleService;
    }

    protected void shownNotify()
    {
        // Moves keyboard focus forward from this panel when it is shown, so a component inside it
        // is focused without a click.
        KeyboardFocusManager km = KeyboardFocusManager.getCurrentKeyboardFocusManager();
        km.focusNextComponent( this );
    }

    public void setData()
    {
        // These four public entry points only delegate to the module-level actions, so outside
        // callers and the toolbar share the same code path.
        performAction( "refresh" );
    }

    public void newItem()
    {
        performAction( "new" );
    }

    public void editItem()
    {
        performAction( "edit" );
    }

    public void deleteItem()
    {
        performAction( "delete" );
    }

    @Override
    protected void initActions()
    {
        new DefaultAction( "refresh", "Обновить" )
        {
            @Override
            public void actionPerformedImpl( ActionEvent e )
                throws BGException
            {
                // Replaces every module row with a fresh list from the server. Editors and delete
                // call this after saving to show the change.
                modulesModel.setData( getModuleService().moduleList() );
            }
        };
        new DefaultAction( "new", "Добавление модуля" )
        {
            @Override
            public void actionPerformedImpl( ActionEvent e )
                throws BGException
            {
                // A new, empty BGModule is passed. ModuleEditor.doApply takes its create branch
                // whenever the id is not positive.
                new ModuleEditor( "Редактирование модуля", new BGModule() ).getDialog().setVisible( true );
            }
        };

        new DefaultAction( "edit", "Редактирование модуля" )
        {
            @Override
            public void actionPerformedImpl( ActionEvent e )
                throws BGException
            {
                // The selected row object itself is handed to the editor, which changes its title
                // in place when saving.
                BGModule module = modulesModel.getSelectedRow();
                if( module != null )
                {
                    new ModuleEditor( "Редактирование модуля", module ).getDialog().setVisible( true );
                }
            }
        };

        new DefaultAction( "delete", "Удаление модуля" )
        {
            @Override
            public void actionPerformedImpl( ActionEvent e )
                throws BGException
            {
                BGModule module = modulesModel.getSelectedRow();
                // Deletion runs only if a module is selected and the user confirms. After the
                // server call the module list is reloaded and UpdateMenuTolbarEvent is published
                // on the EventBus, so listeners elsewhere can rebuild menus that list modules.
                if( module != null
                    && BGSwingUtilites.confirmDelete( "модуль", module ) )
                {
                    getModuleService().moduleDelete( module.getId() );
                    performAction( "refresh" );
                    EventBus.publish(new UpdateMenuTolbarEvent());
                }
            }
        };

        new DefaultAction( "service.refresh", "Обновить", ClientUtils.getIcon( "refresh" ) )
        {
            @Override
            public void actionPerformedImpl( ActionEvent e )
                throws BGException
            {
                // Reads the module selection when the action runs. In the async branch the module
                // is captured as final, so the background load uses that module even if the
                // selection changes meanwhile.
                final BGModule module = modulesModel.getSelectedRow();
                if( module != null )
                {
                    // The "async" command, sent by the module selection listener, loads services
                    // off the event thread. Any other command loads them synchronously on the
                    // caller's thread.
                    if("async".equals(e.getActionCommand()))
                    {
                        // doInBackground runs the server call off the event thread. done runs back
                        // on the event thread, so the table model is updated there.
                        SwingWorker<List<Service>, Void> worker = new SwingWorker<List<Service>, Void>()
                        {
                            @Override
                            protected List<Service> doInBackground() throws Exception
                            {
                                return getContext()
                                    .getPort( ServiceService.class )
                                    .serviceList( module.getId() );
                            }

                            @Override
                            protected void done()
                            {
                                try
                                {
                                    // get() does not block here because done is called after
                                    // doInBackground finishes. A failed load comes back as an
                                    // exception from get() and is shown in an error dialog instead
                                    // of filling the table.
                                    servicesModel.setData( get() );
                                }
                                catch( Exception ex )
                                {
                                    ClientUtils.showErrorMessageDialog( ex );
                                }
                            }
                        };
                        worker.execute();
                    }
                    else
                    {
                        try
                        {
                        // Synchronous load: the table holds the new list when this action returns.
                        // Copy, delete and ServiceEditor.doApply depend on this when they select a
                        // row by id right after calling performAction("service.refresh").
                        servicesModel.setData(
                            getContext()
                                .getPort( ServiceService.class )
                                .serviceList( module.getId() ) );
                        }
                        catch( BGException ex )
                        {
                            ClientUtils.showErrorMessageDialog( ex );
                        }
                    }
                }
                else
                {
                    // With no module selected, the table is cleared rather than left showing the
                    // services of the previously selected module.
                    servicesModel.setData( Collections.<Service> emptyList() );
                }
            }
        };

        new DefaultAction( "service.new", "Добавление услуги", ClientUtils.getIcon( "item_add" ) )
        {
            @Override
            public void actionPerformedImpl( ActionEvent e )
                throws BGException
            {
                BGModule module = modulesModel.getSelectedRow();
                if( module != null )
                {
                    // A new service is bound to the selected module by setting its moduleId before
                    // the editor opens. Without a selected module the action does nothing.
                    Service service = new Service();
                    service.setModuleId( module.getId() );
                    new ServiceEditor( "Добавить услугу", service ).getDialog().setVisible( true );
                }
            }
        };

        new DefaultAction( "service.edit", "Редактирование услуги", ClientUtils.getIcon( "item_edit" ) )
        {
            @Override
            public void actionPerformedImpl( ActionEvent e )
                throws BGException
            {
                Service service = servicesModel.getSelectedRow();
                if( service != null )
                {
                    // The selected Service row is edited in place, and ServiceEditor.doApply
                    // writes the form back into this same object.
                    new ServiceEditor( "Редактор услуги", service ).getDialog().setVisible( true );
                }
                else
                {
                    ClientUtils.showErrorMessageDialog( "Выберите услугу в таблице услуг!" );
                }
            }
        };

        new DefaultAction( "service.copy", "Клонирование услуги ", ClientUtils.getIcon( "copy" ) )
        {
            public void actionPerformedImpl( ActionEvent e )
                throws Exception
            {
                Service sourceService = servicesModel.getSelectedRow();
                if(sourceService != null)
                {
                    // Only the module, title, unit and usage flag are copied into a fresh Service,
                    // so the copy gets no config or active period. The title gets the suffix with
                    // no space, for example "Internet" becomes "Internet(копия)".
                    Service targetService = new Service();
                    targetService.setModuleId( sourceService.getModuleId() );
                    targetService.setTitle( sourceService.getTitle() + "(копия)" );
                    targetService.setUnit( sourceService.getUnit() );
                    targetService.setUsing( sourceService.isUsing() );
                    try
                    {
                        // serviceUpdate saves the new object and returns its id. The synchronous
                        // refresh loads the list containing that row so it can then be selected.
                        int id = getContext()
                            .getPort( ServiceService.class )
                            .serviceUpdate( targetService );

                        performAction("service.refresh");
                        servicesModel.setSelectedRow( id );
                    }
                    catch( BGException ex )
                    {
                        ClientUtils.showErrorMessageDialog( ex );
                    }
                }
                else
                {
                    ClientUtils.showErrorMessageDialog( "Выберите услугу в таблице услуг!" );
                }
            }
        };

        new DefaultAction( "service.delete", "Удаление услуги", ClientUtils.getIcon( "item_delete" ) )
        {
            @Override
            public void actionPerformedImpl( ActionEvent e )
                throws BGException
            {
                Service service = servicesModel.getSelectedRow();
                if( service != null )
                {
                    if( BGSwingUtilites.confirmDelete( "услугу", service ) )
                    {
                        try
                        {
                            // After the server delete, the services of the current module are
                            // reloaded synchronously. A server error is shown in a dialog and the
                            // table is left as it was.
                            getContext()
                                .getPort( ServiceService.class )
                                .serviceDelete( service.getId() );
                            performAction( "service.refresh" );
                        }
                        catch( BGException ex )
                        {
                            ClientUtils.showErrorMessageDialog( ex );
                        }
                    }
                }
                else
                {
                    ClientUtils.showErrorMessageDialog( "Выберите услугу в таблице услуг!" );
                }
            }
        };
    }

    /**
     * Dialog for creating or renaming a module. A new module is tied to one installed base module,
     * chosen here, and only its title can be changed later.
     */
    class ModuleEditor
        extends BGEditorDialog<BGModule>
    {
        private BGTextField title = new BGTextField();
        private BGUComboBox<BGInstalledModule> modules = new BGUComboBox<>();

        public ModuleEditor( String title, BGModule data )
        {
            super( title, data );
        }

        public void doDialogPanel()
        {
            title.setColumns( 30 );

            // gridy is raised after each field, so each label and its field share one row: row 0
            // for the title, row 1 for the base module.
            int gridy = 0;
            panel.setLayout( new GridBagLayout() );
            panel.add( new JLabel( "Название:" ), new GridBagConstraints( 0, gridy, 1, 1, 0, 0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 5 ), 0, 0 ) );
            panel.add( title, new GridBagConstraints( 1, gridy++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

            panel.add( new JLabel( "Базовый модуль:" ), new GridBagConstraints( 0, gridy, 1, 1, 0, 0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 5, 0, 3, 5 ), 0, 0 ) );
            panel.add( modules, new GridBagConstraints( 1, gridy++, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets( 5, 0, 3, 0 ), 0, 0 ) );

            try
            {
                // The combo is filled from the server before the module's own installed module is
                // selected, so that item can be found in the list.
                modules.setData( getModuleService().installedModuleList() );

                if( data.getInstalledModule() != null )
                    modules.setSelectedItem( data.getInstalledModule() );

                // При редактировании модуля делаем базовый модуль недоступным для выбора
                modules.setEnabled( data.getId() == 0 );

                // If loading the installed modules fails, the error dialog is shown and the title
                // is not filled in, so the dialog opens with an empty title field.
                title.setText( data.getTitle() );
            }
            catch( BGException e )
            {
                ClientUtils.showErrorMessageDialog( e );
            }
        }

        /**
         * Returns false only when the title is blank, so nothing is sent to the server in that
         * case.
         */
        public boolean doApply()
            throws Exception
        {
            // Без названия не сохраняем
            if( Utils.isBlankString( title.getText() ) )
            {
                ClientUtils.showErrorMessageDialog( "Введите название" );
                return false;
            }

            // A positive id means an existing module: rename it. Zero or a negative id means
            // create: for example, id 0 leads to moduleAdd, and its returned id is then selected.
            int id = data.getId();

            if( id > 0 )
            {
                // Редактируем существующий модуль
                data.setTitle( title.getText() );

                // The row object is changed and the table redrawn before moduleUpdate is sent, so
                // the new title shows at once.
                modulesModel.fireTableDataChanged();

                getModuleService().moduleUpdate( data );
            }
            else
            {
                // Создаем новый модуль
                BGInstalledModule selInstalledModule = modules.getSelectedItem();

                // If no base module is chosen, nothing is created and id stays at its non-positive
                // value, yet the method still returns true.
                if( selInstalledModule != null )
                {
                    id = getModuleService().moduleAdd( selInstalledModule.getName(), title.getText() );
                    performAction( "refresh" );
                }
            }

            // The selection by id and the menu event are applied on both branches, after the
            // create branch has already reloaded the list.
            modulesModel.setSelectedRow( id );
            EventBus.publish(new UpdateMenuTolbarEvent());

            return true;
        }
    }

    /**
     * Dialog for creating or editing a service. The same form is used for new services (from
     * "service.new") and existing ones (from "service.edit").
     */
    class ServiceEditor
        extends BGEditorDialog<Service>
    {
        private BGTextField title = new BGTextField( 40 );
        private JCheckBox used = new JCheckBox( "" );
        private BGUComboBox<IdTitle> unit = new BGUComboBox<>();
        private BGConfigEditorPane config = new BGConfigEditorPane();
        private BGControlPanelPeriodNoB period = new BGControlPanelPeriodNoB( false );

        public ServiceEditor( String title, Service data )
        {
            super( title, data );
        }

        public void doDialogPanel()
        {
            // These ids and titles must match the switch in ServicesTableModel.getValue, which
            // shows the unit column. Id 0 is the "---" entry for no unit.
            List<IdTitle> unitData = new ArrayList<>();
            unitData.add( new IdTitle( 0, "---" ) );
            unitData.add( new IdTitle( 10000, "штука" ) );
            unitData.add( new IdTitle( 20000, "секунда" ) );
            unitData.add( new IdTitle( 30000, "байт" ) );
            unit.setData( unitData );

            config.setMargin( new Insets( 3, 3, 3, 3 ) );

            // The config editor has a fixed minimum and preferred size inside its scroll pane, so
            // the dialog keeps room for it.
            Dimension d = new Dimension(300, 100);
            JScrollPane scrollPane  = new JScrollPane(config);
            scrollPane.setMinimumSize(d);
            scrollPane.setPreferredSize(d);

            // -1 is GridBagConstraints.RELATIVE. With gridx fixed at 0 or 1, each component goes
            // to the next free row of its column, so each label and its field end up on the same
            // row in the order added.
            panel.add( new JLabel( "Название:" ), new GridBagConstraints( 0, -1, 1, 1, 1.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 0, 3, 0 ), 0, 0 ) );

            panel.add( title, new GridBagConstraints( 1, -1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 3, 0 ), 0, 0 ) );

            panel.add( new JLabel( "Единица измерения:" ), new GridBagConstraints( 0, -1, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 0, 3, 0 ), 0, 0 ) );

            panel.add( unit, new GridBagConstraints( 1, -1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 3, 0 ), 0, 0 ) );

            panel.add( new JLabel( "Активный период:" ), new GridBagConstraints( 0, -1, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 0, 3, 0 ), 0, 0 ) );

            panel.add( period, new GridBagConstraints( 1, -1, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets( 0, 5, 3, 0 ), 0, 0 ) );

            panel.add( new JLabel( "Используется:" ), new GridBagConstraints( 0, -1, 1, 1, 1.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 0, 0, 3, 0 ), 0, 0 ) );

            panel.add( used, new GridBagConstraints( 1, -1, 1, 1, 0, 0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets( 0, 5, 3, 0 ), 0, 0 ) );

            panel.add( new JLabel( "Конфиг:" ), new GridBagConstraints( 0, -1, 1, 1, 1.0, 0.0,
                GridBagConstraints.NORTHEAST, GridBagConstraints.NONE, new Insets( 0, 0, 3, 0 ), 0, 0 ) );

            panel.add( scrollPane, new GridBagConstraints( 1, -1, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.BOTH, new Insets( 0, 5, 3, 0 ), 0, 0 ) );

            // The form is filled from the service after layout. A new service from "service.new"
            // has only its moduleId set by the caller.
            title.setText( data.getTitle() );
            unit.setSelectedItem( data.getUnit() );
            period.setPeriod( data.getActivePeriod() );
            used.setSelected( data.isUsing() );
            config.setText( data.getConfig() );
        }

        public boolean doApply()
            throws Exception
        {
            // Every form field is written back into data before saving. When editing, data is the
            // table's own row object, so the row changes even before the server reply.
            data.setTitle( title.getText() );
            data.setUnit( unit.getSelectedItem().getId() );
            data.setActivePeriod( period.getPeriod() );
            data.setUsing( used.isSelected() );
            data.setConfig( config.getText() );

            // serviceUpdate handles both new and existing services and returns the saved service's
            // id.
            int id =
                getContext()
                    .getPort( ServiceService.class )
                    .serviceUpdate( data );

            // Reloads the services of the currently selected module before the selection below.
            performAction( "service.refresh" );
            // Only a service that had no id before saving (id below 1) is selected by the returned
            // id, so a newly created service becomes the selected row.
            if(data.getId() < 1)
            {
              servicesModel.setSelectedRow( id );
            }

            return true;
        }
    }

    /**
     * Shows modules as id, title and base module. Only the base-module column is computed here;
     * the other columns use the base model's lookup.
     */
    class ModuleTableModel
        extends BGTableModel<BGModule>
    {
        private static final String COLUMN_MODULE = "module";

        public ModuleTableModel( String name )
        {
            super( name );
        }

        protected void initColumns()
        {
            addColumnId();

            addColumn( "Название", "title", true )
                .setTableCellRenderer( HorizontalAlignmentTableCellRenderer.LEFT );

            addColumn( "Базовый модуль", COLUMN_MODULE, true )
                .setTableCellRenderer( HorizontalAlignmentTableCellRenderer.LEFT );
        }

        /**
         * For the base-module column, shows the installed module's title, or "???" when the module
         * has none. Other columns go to super.getValue.
         */
        public Object getValue( BGModule val, int column )
            throws BGException
        {
            String columnId = getIdentifier( column );

            if( COLUMN_MODULE.equals( columnId ) )
            {
                if( val.getInstalledModule() != null )
                    return val.getInstalledModule().getTitle();
                else
                    return "???";
            }
            else
                return super.getValue( val, column );
        }
    }

    /**
     * Shows the selected module's services. The unit column turns the stored numeric unit into a
     * title; the rest use the base model's lookup.
     */
    class ServicesTableModel
        extends BGTableModel<Service>
    {
        private static final String COLUMN_UNIT = "unit";

        public ServicesTableModel( String name )
        {
            super( name );
        }

        protected void initColumns()
        {
            // The id column uses an integer renderer, and the unit column is centered.
            addColumn( "ID", -1, 50, 50, "id", true )
                .setTableCellRenderer( DecimalTableCellRenderer.INTEGER() );

            addColumn( "Название", "title", true )
                .setTableCellRenderer( HorizontalAlignmentTableCellRenderer.LEFT() );

            addColumn( "Активный период", 170, 170, 170, "activePeriod", true );

            addColumn( "Используется", -1, 100, 100, "using", true );

            addColumn( "Ед. измерения", -1, 120, 140, COLUMN_UNIT, true )
                .setTableCellRenderer( HorizontalAlignmentTableCellRenderer.CENTER() );
        }

        /**
         * Maps the unit id to the same title used in ServiceEditor's list, for example 20000 shows
         * "секунда". Any other value, including 0 (shown as "---" in the editor), shows as an
         * empty cell.
         */
        public Object getValue( Service val, int column )
            throws BGException
        {
            String columnId = getIdentifier( column );

            if( COLUMN_UNIT.equals( columnId ) )
            {
                switch( val.getUnit() )
                {
                    case 10000:
                        return "штука";

                    case 20000:
                        return "секунда";

                    case 30000:
                        return "байт";

                    default:
                        return "";
                }
            }
            else
                return super.getValue( val, column );
        }
    }
}
