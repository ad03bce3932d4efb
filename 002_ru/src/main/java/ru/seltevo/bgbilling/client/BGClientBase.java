/*
 * Main client window: one frame whose menu bar opens screens as tabs in a ContractTabbedPane. Each
 * menu item holds a Supplier that builds its screen only when clicked, and item() adds the result
 * to the tab pane and shows any failure in an error dialog. Screens that are not tab panels
 * themselves are wrapped in ScreenTab. This gives them a ClientContext and a toolbar built from
 * the refresh, new, edit and delete actions in their ActionMap. uscreen, panelScreen and
 * serviceConfig register those actions or queue the first load before wrapping.
 */
package ru.seltevo.bgbilling.client;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JToolBar;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

import ru.seltevo.bgbilling.client.common.BGServiceConfig;
import jakarta.xml.ws.Holder;

import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.directory.address.DirectoryAddressEditorTab;
import ru.seltevo.bgbilling.client.directory.address.DirectoryNewAddressEditorTab;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.oss.kernel.directories.domain.client.DomainPanel;
import ru.seltevo.oss.systems.inventory.product.client.ProductSpecPanel;
import ru.seltevo.oss.systems.inventory.resource.client.device.DevicePanel;
import ru.seltevo.oss.systems.inventory.resource.common.bean.BaseDevice;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceType;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.bgbilling.kernel.bgsecure.client.AdminPanel;
import seltevo.billing.module.admin.ModuleAndServiceEditor;
import ru.seltevo.bgbilling.kernel.dynamic.client.DynamicCodeLibraryPanel;
import ru.seltevo.bgbilling.kernel.dynamic.client.DynamicCodeTemplatePanel;
import ru.seltevo.bgbilling.kernel.script.client.ScriptLibraryTabPanel;
import ru.seltevo.bgbilling.kernel.task.client.SchedulerStatisticPanel;
import ru.seltevo.bgbilling.kernel.task.client.SchedulerTaskPanel;
import ru.seltevo.bgbilling.kernel.tariff.client.TariffPanel;
import seltevo.billing.module.contract.ContractScriptLogPanel;
import seltevo.billing.module.contract.ContractTabbedPane;
import seltevo.billing.module.contract.directory.CommentPatternEditor;
import seltevo.billing.module.contract.directory.NumberPatternEditor;
import seltevo.billing.module.contract.directory.ReserveTypesEditor;
import seltevo.billing.module.contract.directory.SimpleEditor;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.kernel.admin.groupaction.client.ContractGroupOperation;
import ru.seltevo.bgbilling.kernel.admin.web.client.WebMenuEditor;
import ru.seltevo.bgbilling.kernel.contract.config.client.ContractModuleConfigPanel;
import ru.seltevo.bgbilling.kernel.contract.pattern.client.PatternEditor;
import ru.seltevo.bgbilling.kernel.contract.status.client.ContractStatusMonitorPanel;

/**
 * Главное окно клиента: меню экранов и вкладки, в которых они открываются.
 */
public class BGClientBase
    extends JFrame
{
    /**
     * Set by the constructor and read through getFrame. It refers to the most recently constructed
     * window and is null until one is built.
     */
    private static BGClientBase frame;

    private final ContractTabbedPane tabbedPane = new ContractTabbedPane();

    public BGClientBase( String title )
    {
        super( title );
        frame = this;
        // Closing the window ends the whole process, just like the exit item in the file menu.
        setDefaultCloseOperation( WindowConstants.EXIT_ON_CLOSE );
        getContentPane().add( tabbedPane, BorderLayout.CENTER );
        setJMenuBar( createMenuBar() );
        setSize( new Dimension( 1200, 800 ) );
        setLocationRelativeTo( null );
    }

    public static BGClientBase getFrame()
    {
        return frame;
    }

    public ContractTabbedPane getTabbedPane()
    {
        return tabbedPane;
    }

    /**
     * One item per top-level screen; each opens the screen as a tab.
     */
    private JMenuBar createMenuBar()
    {
        JMenu file = new JMenu( "Файл" );
        JMenuItem exit = new JMenuItem( "Выход" );
        exit.addActionListener( e -> System.exit( 0 ) );
        file.add( exit );

        JMenu contracts = new JMenu( "Договоры" );
        JMenuItem open = new JMenuItem( "Открыть договор..." );
        open.addActionListener( e -> openContract() );
        contracts.add( open );
        // TariffPanel is added to the tab pane exactly as built, with no ScreenTab wrapper and so
        // no toolbar from this class.
        contracts.add( item( "Тарифные планы", () -> new TariffPanel( new ClientContext( "tariff", 0, 0, null ) ) ) );
        contracts.add( item( "Монитор статусов", () -> uscreen( "contractStatusMonitor", "Монитор статусов", new ContractStatusMonitorPanel() ) ) );
        // Group operations are wrapped in a ScreenTab, but no refresh is queued on opening, unlike
        // the uscreen items around it.
        contracts.add( item( "Групповые операции", () -> new ScreenTab( contractContext(), "contractGroupOperation", "Групповые операции", new ContractGroupOperation() ) ) );
        // The tab id comes from PatternEditor.TAB_ID instead of a literal string.
        contracts.add( item( "Шаблоны договоров", () -> panelScreen( PatternEditor.TAB_ID, "Шаблоны договоров", new PatternEditor(), "contract" ) ) );
        contracts.add( item( "Настройки договоров модулей", () -> uscreen( "contractModuleConfig", "Настройки договоров модулей", new ContractModuleConfigPanel() ) ) );
        contracts.add( item( "Лог скриптов", () -> uscreen( "scriptLog", "Лог скриптов", new ContractScriptLogPanel( true ) ) ) );

        JMenu directories = new JMenu( "Справочники" );
        // The address editors, Domains and Configuration get a ClientContext whose fourth argument
        // is ClientUtils.getRBName of their own panel class; the other screens pass null there.
        directories.add( item( "Адреса", () -> new ScreenTab( new ClientContext( "admin", 0, 0, ClientUtils.getRBName( DirectoryAddressEditorTab.class ) ),
                                                             "directoryAddress", "Справочник адресов", new DirectoryAddressEditorTab() ) ) );
        directories.add( item( "Домены", () -> {
            DomainPanel panel = new DomainPanel();
            // invokeLater runs the refresh after the current menu event finishes, that is, after
            // item() has added the panel to the tab pane.
            SwingUtilities.invokeLater( () -> panel.performAction( "refresh" ) );
            return new ScreenTab( new ClientContext( "admin", 0, 0, ClientUtils.getRBName( DomainPanel.class ) ), "domains", "Домены", panel );
        } ) );
        directories.add( item( "Конфигурация", BGClientBase::serviceConfig ) );
        directories.add( item( "Продукты", () -> new ScreenTab( kernelContext(), "productSpec", "Продукты", new ProductSpecPanel( kernelContext() ) ) ) );
        // DevicePanel is typed with BaseDevice and DeviceType as its bean classes and receives its
        // own kernel context.
        directories.add( item( "Устройства", () -> new ScreenTab( kernelContext(), "devices", "Устройства", new DevicePanel<>( kernelContext(), BaseDevice.class, DeviceType.class ) ) ) );
        directories.add( item( "Адресные параметры", () -> new ScreenTab( new ClientContext( "admin", 0, 0, ClientUtils.getRBName( DirectoryNewAddressEditorTab.class ) ),
                                                                          "directoryNewAddress", "Адресные параметры", new DirectoryNewAddressEditorTab() ) ) );

        JMenu contractDirectories = new JMenu( "Договоры" );
        // The number given to SimpleEditor is repeated in its tab id, for example 1 gives
        // directory1, so each of these directory screens has a distinct tab id.
        contractDirectories.add( item( "Типы платежей", () -> panelScreen( "directory1", "Типы платежей", new SimpleEditor( "Типы платежей", "типа платежа", 1 ), "admin" ) ) );
        contractDirectories.add( item( "Типы расходов", () -> panelScreen( "directory0", "Типы расходов", new SimpleEditor( "Типы расходов", "типа расхода", 0 ), "admin" ) ) );
        contractDirectories.add( item( "Обслуживающие лица", () -> panelScreen( "directory11", "Обслуживающие лица", new SimpleEditor( "Обслуживающие лица", "обслуживающего лица", 11 ), "admin" ) ) );
        contractDirectories.add( item( "Шаблоны комментариев", () -> panelScreen( "directory17", "Шаблоны комментариев", new CommentPatternEditor(), "admin" ) ) );
        contractDirectories.add( item( "Именованные номера шаблонов", () -> panelScreen( "namedNumbers", "Именованные номера", new NumberPatternEditor(), "contract" ) ) );
        contractDirectories.add( item( "Типы резервов", () -> panelScreen( "reserveTypes", "Типы резервов", new ReserveTypesEditor(), "contract" ) ) );
        // The contract directories submenu is nested inside the directories menu rather than
        // placed on the menu bar.
        directories.add( contractDirectories );

        JMenu admin = new JMenu( "Администрирование" );
        admin.add( item( "Пользователи и права", () -> new ScreenTab( new ClientContext( "admin.bgsecure", 0, 0, null ), "userRights", "Пользователи и права",
                                                                    new AdminPanel() ) ) );
        admin.add( item( "Модули и услуги", () -> new ScreenTab( new ClientContext( "admin", 0, 0, null ), "moduleAndService", "Модули и услуги",
                                                               ModuleAndServiceEditor.newPanel() ) ) );
        admin.add( item( "Личный кабинет абонентов", () -> {
            WebMenuEditor panel = new WebMenuEditor();
            SwingUtilities.invokeLater( () -> panel.performAction( "refresh" ) );
            return new ScreenTab( new ClientContext( "admin", 0, 0, null ), "webMenuEditor", "Личный кабинет абонентов", panel );
        } ) );

        JMenu service = new JMenu( "Сервис" );
        // The dynamic code panel and the script library panel are added as built, without
        // ScreenTab. The script panel receives its context and its init call inside the supplier.
        service.add( item( "Динамический код", () -> new DynamicCodeLibraryPanel() ) );
        service.add( item( "Шаблоны динамического кода", () -> new ScreenTab( dynamicContext(), "dynamic_templates", "Шаблоны кода", new DynamicCodeTemplatePanel( dynamicContext() ) ) ) );
        service.add( item( "Библиотеки скриптов", () -> { ScriptLibraryTabPanel panel = new ScriptLibraryTabPanel(); panel.setContext( new ClientContext( "script", 0, 0, null ) ); panel.init( "script", 0 ); return panel; } ) );
        service.add( item( "Планировщик заданий", () -> new ScreenTab( kernelContext(), "scheduler_tasks", "Планировщик", new SchedulerTaskPanel( kernelContext() ) ) ) );
        service.add( item( "Журнал планировщика", () -> new ScreenTab( kernelContext(), "scheduler_log", "Журнал планировщика", new SchedulerStatisticPanel( kernelContext() ) ) ) );

        JMenuBar result = new JMenuBar();
        result.add( file );
        result.add( contracts );
        result.add( directories );
        result.add( admin );
        result.add( service );
        return result;
    }

    /**
     * Configuration tabs of the kernel (bundle of BGServiceConfig) with a toolbar that forwards
     * refresh/new/edit/delete to the selected tab.
     */
    private static Component serviceConfig()
    {
        ClientContext context = new ClientContext( "kernel", 0, 0, ClientUtils.getRBName( BGServiceConfig.class ) );
        BGServiceConfig config = new BGServiceConfig();
        // The panel is initialized first. The tab title is then read from config.getTabTitle
        // rather than given as a literal.
        config.initPanel( "config", context, "serviceConfig", true );
        String[][] commands = { { "refresh", "Обновить" }, { "new", "Новый" }, { "edit", "Редактировать" }, { "delete", "Удалить" } };
        for( String[] command : commands )
        {
            // Each action carries a non-blank display name that differs from its key, so ScreenTab
            // keeps these names on its buttons. Pressing a button just calls performAction with
            // the same key.
            config.getActionMap().put( command[0], new AbstractAction( command[1] )
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    config.performAction( command[0] );
                }
            } );
        }
        return new ScreenTab( context, "serviceConfig", config.getTabTitle(), config );
    }

    /**
     * Открыть карточку договора по коду или номеру (часть номера - выбор из найденных).
     */
    private void openContract()
    {
        // A null result means the dialog was cancelled, and blank input is ignored the same way.
        String text = JOptionPane.showInputDialog( this, "Код или номер договора:", "Открыть договор", JOptionPane.QUESTION_MESSAGE );
        if( text == null || text.isBlank() )
        {
            return;
        }
        try
        {
            // Text that Utils.parseInt reads as a positive number is used directly as the contract
            // id. Anything else, including 0 or a negative number, is sent to contractList0 as
            // search text.
            int cid = Utils.parseInt( text.trim(), 0 );
            if( cid <= 0 )
            {
                List<Contract> found = new ClientContext( "contract", 0, 0, null ).getWebService( ContractService.class, 0 )
                    .contractList0( 0, text.trim(), null, -1, null, null, true, true, true, new Holder<>( new Page( 1, 50 ) ), false );
                if( found.isEmpty() )
                {
                    ClientUtils.showMessageDialog( "Договор не найден: " + text.trim() );
                    return;
                }
                // Each match is labelled as title followed by its comment in brackets. With a
                // single match, that contract is taken without asking.
                Object[] titles = found.stream().map( c -> c.getTitle() + " [ " + c.getComment() + " ]" ).toArray();
                Object chosen = found.size() == 1 ? titles[0]
                    : JOptionPane.showInputDialog( this, "Найдено договоров: " + found.size(), "Открыть договор", JOptionPane.QUESTION_MESSAGE, null, titles, titles[0] );
                if( chosen == null )
                {
                    return;
                }
                // The chosen label is mapped back by its position in titles. When two contracts
                // give the same label, indexOf returns the first of them.
                cid = found.get( List.of( titles ).indexOf( chosen ) ).getId();
            }
            tabbedPane.addContractEditorTab( cid );
        }
        catch( Exception ex )
        {
            // Failures from the service call or from opening the tab end in an error dialog and do
            // not propagate out of the event handler.
            ClientUtils.showErrorMessageDialog( ex );
        }
    }

    private JMenuItem item( String title, Supplier<Component> screen )
    {
        JMenuItem result = new JMenuItem( title );
        result.addActionListener( e -> {
            try
            {
                // The supplier runs again on every click, so each click builds a new screen
                // instance. Any exception while building or adding it is caught here and shown in
                // a dialog.
                tabbedPane.addTab( screen.get() );
            }
            catch( Exception ex )
            {
                ClientUtils.showErrorMessageDialog( ex );
            }
        } );
        return result;
    }

    /**
     * Tab for a screen that is not a tab panel itself: gives it the module's context and a
     * toolbar with its refresh/new/edit/delete actions.
     */
    private static class ScreenTab
        extends BGUTabPanel
    {
        /**
         * The wrapped component, which jbInit places below the toolbar in the center of the
         * layout.
         */
        private final JComponent screen;

        ScreenTab( ClientContext context, String tabId, String title, JComponent screen )
        {
            super( context, tabId, title );
            this.screen = screen;
        }

        @Override
        protected void jbInit()
        {
            setLayout( new BorderLayout() );
            JToolBar toolBar = new JToolBar();
            toolBar.setFloatable( false );
            String[] titles = { "Обновить", "Новый", "Редактировать", "Удалить" };
            String[] commands = { "refresh", "new", "edit", "delete" };
            for( int i = 0; i < commands.length; i++ )
            {
                // Only commands the screen has registered get a button. A screen with none of them
                // still gets an empty toolbar above it.
                Action action = screen.getActionMap().get( commands[i] );
                if( action != null )
                {
                    // JToolBar.add builds the button from the action itself, so its enabled state
                    // follows the action's.
                    JButton button = toolBar.add( action );
                    String name = (String)action.getValue( Action.NAME );
                    // действие без названия (или названное своей командой) - общим названием
                    button.setText( name == null || name.isBlank() || name.equals( commands[i] ) ? titles[i] : name );
                }
            }
            add( toolBar, BorderLayout.NORTH );
            add( screen, BorderLayout.CENTER );
        }
    }

    private static ClientContext contractContext()
    {
        return new ClientContext( "contract", 0, 0, null );
    }

    /**
     * Screen panel (BGUPanel) loaded by its refresh action once it is shown.
     */
    private static Component uscreen( String tabId, String title, BGUPanel panel )
    {
        // The refresh is queued to run after this call returns and the tab has been added. The tab
        // always gets the contract context, whatever the panel.
        SwingUtilities.invokeLater( () -> panel.performAction( "refresh" ) );
        return new ScreenTab( contractContext(), tabId, title, panel );
    }

    /**
     * Screen of a BGPanel editor of module: the toolbar's refresh/new/edit/delete go to its
     * actionPerformed as refresh/newItem/editItem/deleteItem.
     */
    private static Component panelScreen( String tabId, String title, BGPanel panel, String module )
    {
        // The editor is initialized for the given module before its actions are bound. The same
        // module name is used for the tab's ClientContext.
        panel.init( module, 0 );
        String[][] commands = { { "refresh", "refresh" }, { "new", "newItem" }, { "edit", "editItem" }, { "delete", "deleteItem" } };
        for( String[] command : commands )
        {
            panel.getActionMap().put( command[0], new AbstractAction()
            {
                @Override
                public void actionPerformed( ActionEvent e )
                {
                    // The toolbar command is translated into the editor's own command string and
                    // sent straight to its actionPerformed. For example, the toolbar's new button
                    // arrives as newItem.
                    panel.actionPerformed( new ActionEvent( panel, ActionEvent.ACTION_PERFORMED, command[1] ) );
                }
            } );
        }
        // PatternEditor gets no queued setData call. Every other editor loads its data after the
        // tab has been added.
        if( !(panel instanceof PatternEditor) )
        {
            SwingUtilities.invokeLater( panel::setData );
        }
        return new ScreenTab( new ClientContext( module, 0, 0, null ), tabId, title, panel );
    }

    private static ClientContext dynamicContext()
    {
        return new ClientContext( "kernel.dynamic", 0, 0, null );
    }

    /**
     * A new context object is built on each call. The product and device screens call this twice,
     * so the tab and the panel receive separate but equal contexts.
     */
    private static ClientContext kernelContext()
    {
        return new ClientContext( "kernel", 0, 0, null );
    }
}
