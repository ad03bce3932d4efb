/*
 * Shows and edits a contract's parameters in a Swing panel that switches three cards in one
 * CardLayout: the parameter table, the change history of one parameter, and a view for copying
 * values from another open contract. The history and copy cards are built on first use. setData
 * sends a ContractParameters request and caches the reply, and setDocument fills the group combo
 * and the table from that document with the type and filled filters applied, so changing a filter
 * can redraw without a new request. setDocument clears the fl flag while it fills widgets, so the
 * table-model and group listeners skip those programmatic changes; on real edits they send an
 * update request and then call setData. The filter choices are stored in the user config under
 * three keys and read back when the button bar is built.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import seltevo.billing.module.admin.DialogContractSelect;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.ListItem;
import seltevo.billing.module.contract.ContractParameterTableRow;
import seltevo.billing.module.contract.ContractTabbedPane;
import seltevo.billing.module.contract.TableContractParameters;

import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashSet;
import java.util.Set;

import javax.swing.AbstractAction;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.DefaultTableModel;

import org.bushe.swing.event.EventBus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterHistoryData;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.function.Async;
import ru.seltevo.common.function.ThrowingRunnable;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityType;

/**
 * Before use it needs init(module, moduleId, contractId), because the requests below read module,
 * the module id and the contract id from the BGPanel base.
 */
public class ContractParamPanel
    extends BGPanel
{

    /**
     * The mode key holds the action command "all" or "group" and defaults to "group". The filled
     * key holds a boolean string. The filter key holds the action command of one type button, such
     * as "9" for phone, or "" while type filtering is off.
     */
    private static final String PARAM_KEY_CONTRACT_PARAMETERS_MODE = "contract.parameters.mode";
    private static final String PARAM_KEY_CONTRACT_PARAMETERS_FILLED = "contract.parameters.filled";
    private static final String PARAM_KEY_CONTRACT_PARAMETERS_FILTER = "contract.parameters.filter";

    /**
     * False until the first reply with a good status reaches setDocument. Until then setData adds
     * list=1 to its request, so that attribute goes out only on the first loads.
     */
    private boolean isGet = false;
    /**
     * initCopyPanle and initHistoryPanel make sure the copy and history cards are built and added
     * to tablePanel only once, on first use.
     */
    private boolean initCopyPanle = false;
    private boolean initHistoryPanel = false;

    private JPanel tablePanel = null;
    /**
     * Switches tablePanel between the cards named "param", "history" and "copy". The return
     * buttons show "param" by name, so the names must match the ones used in tablePanel.add.
     */
    private CardLayout tableLayout = new CardLayout();

    /**
     * Parameter groups of the contract, filled from the //groups element of the reply. A user
     * selection here sends SetGrContract, see groups_itemStateChanged.
     */
    private JComboBox<ComboBoxItem> groups = new BGComboBox();
    private HistoryTableModel historyTableModel = new HistoryTableModel();
    private BGControlPanelListSelect paramList = null;
    private TableContractParameters tableContractParameters = new TableContractParameters();
    private TitleJList contractPanel = null;
    private TitleJList patternPanel = null;
    private JToggleButton filledButton = null;
    private JToggleButton typesButton = null;

    /**
     * buttonGroup1 holds the ten type filter buttons, and setDocument reads its selection as the
     * type filter. buttonGroup2 holds the all/group mode pair, and setData reads its selection to
     * decide whether to request all parameters.
     */
    private ButtonGroup buttonGroup1 = new ButtonGroup();
    private ButtonGroup buttonGroup2 = new ButtonGroup();
    /**
     * Groups the all/filled radio buttons of the copy card. It is created in initCopyPanel and
     * stays null until the copy card is first opened.
     */
    private ButtonGroup buttonGroupParam = null;

    /**
     * The row of type filter buttons. It is visible only while typesButton is selected, and the
     * typesButton listener changes its visibility.
     */
    private JPanel extPanel = new JPanel( new GridBagLayout() );

    /**
     * selectedPid and selectedPt identify the parameter whose history last loaded. They are 0
     * while no load has succeeded, and clearContractHistory sends them as pid and pt.
     */
    private int selectedPid = 0;
    private int selectedPt = 0;

    /**
     * The last reply to setData, kept so that the filled and type filters can redraw the table
     * through setDocument without asking the server again. Until the first setData it is null.
     */
    private Document parametersDocument = null;
    private ClientSetup clientSetup = ClientSetup.getInstance();

    private CustomerParamPanel customerParamPanel = new CustomerParamPanel();

    /**
     * Builds the layout and then connects the table to mouse clicks, the Enter key and model
     * changes, which are the three ways a user edits a parameter.
     */
    public ContractParamPanel()
    {
        try {
            // Build errors are shown in a dialog instead of being thrown, and the listener wiring
            // below runs in either case.
            jbInit();
        }
        catch( Exception ex ) {
            ClientUtils.showErrorMessageDialog( ex );
        }

        tableContractParameters.addMouseListener( new MouseAdapter() {
            @Override
            public void mouseClicked( MouseEvent e )
            {
                tableContract_mouseClicked( e );
            }
        } );
        // Binds Enter to opening the editor of the selected row, in place of the table's own Enter
        // binding.
        tableContractParameters.getInputMap().put( KeyStroke.getKeyStroke( KeyEvent.VK_ENTER, 0 ), "doEnterEditing" );
        tableContractParameters.getActionMap().put( "doEnterEditing", new AbstractAction()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                tableContract_enterPressed();
            }
        } );

        ( (DefaultTableModel)tableContractParameters.getModel() ).addTableModelListener( new TableModelListener() {
            @Override
            public void tableChanged( TableModelEvent e )
            {
                // fl is false while setDocument reloads the rows, so refilling the table sends no
                // update requests. The row count check skips events from an empty model.
                if( fl && tableContractParameters.getRowCount() > 0 ) {
                    // Column 0 holds the ContractParameterTableRow and column 1 the edited value.
                    // For example, when the text in row 3 is edited, e.getFirstRow() is 3 and the
                    // new String is read from cell (3, 1).
                    int n = e.getFirstRow();
                    ContractParameterTableRow row = (ContractParameterTableRow)tableContractParameters.getValueAt( n, 0 );
                    String pt = String.valueOf( row.getParameterType() );
                    String pid = String.valueOf( row.getParameterId() );
                    Object value = tableContractParameters.getValueAt( n, 1 );
                    // Only text (type 1) and flag (type 5) values are edited inside the table and
                    // sent from here. Other types are edited in dialogs opened by openEditor.
                    if( "1".equals( pt ) ) {
                        updateParameter( "UpdateParameterType1", pt, pid, value, n );

                        // Tells listeners of the contract tree that this contract changed, so
                        // titles built from parameter values can refresh.
                        EventBus.publish( new UpdateContractTreeEvent( getModuleId(), getContractId() ) );
                    }
                    else if( "5".equals( pt ) ) {
                        updateParameter( "UpdateParameterType5", pt, pid, value, n );

                        EventBus.publish( new UpdateContractTreeEvent( getModuleId(), getContractId() ) );
                    }
                }
            }
        } );
    }

    private void jbInit()
        throws Exception
    {
        // The parameter card is added first, so CardLayout shows it until another card is chosen.
        tablePanel = new JPanel( tableLayout );
        tablePanel.add( getParamPanel(), "param" );

        int gridy = 0;

        setLayout( new GridBagLayout() );

        // Three rows stacked top to bottom: customer parameters, the button bar, and the card
        // area, which alone has vertical weight 1 and takes the spare height.
        add( customerParamPanel, new GridBagConstraints( 0, gridy++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        add( getButtonPanel(), new GridBagConstraints( 0, gridy++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        add( tablePanel, new GridBagConstraints( 0, gridy++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
    }

    private JPanel getParamPanel()
    {
        JPanel panel = new JPanel( new GridBagLayout() );

        panel.add( new JScrollPane( tableContractParameters ), new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        return panel;
    }

    private void initHistoryPanel()
    {
        BGButton deleteHistory = new BGButton( "Очистить историю" );
        deleteHistory.addActionListener( e -> clearContractHistory() );

        JButton returnButton = new JButton( " К списку параметров " );
        returnButton.addActionListener( e -> tableLayout.show( tablePanel, "param" ) );

        JPanel panel = new JPanel( new GridBagLayout() );

        panel.add( new JScrollPane( new BGUTable( historyTableModel ) ), new GridBagConstraints( 0, 0, 3, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        panel.add( deleteHistory, new GridBagConstraints( 0, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 15, 5, 0 ), 0, 0 ) );
        panel.add( Box.createHorizontalGlue(), new GridBagConstraints( 1, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        panel.add( returnButton, new GridBagConstraints( 2, 1, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

        tablePanel.add( panel, "history" );

        initHistoryPanel = true;
    }

    private JPanel getButtonPanel()
    {
        // The saved settings decide the initial state of the mode, filled and type buttons built
        // below.
        String contractParametersMode = clientSetup.getUserConfig().get( PARAM_KEY_CONTRACT_PARAMETERS_MODE, "group" );
        boolean contractParametersFilled = clientSetup.getUserConfig().getBoolean( PARAM_KEY_CONTRACT_PARAMETERS_FILLED, false );
        String contractParametersFilter = clientSetup.getUserConfig().get( PARAM_KEY_CONTRACT_PARAMETERS_FILTER, "" );

        // One listener serves the mode pair, the filled button and all type buttons, and tells
        // them apart by action command.
        ActionListener buttonActionListener = new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent event )
            {
                String actionCommand = event.getActionCommand();
                if( "all".equals( actionCommand ) || "group".equals( actionCommand ) ) {
                    clientSetup.getUserConfig().set( PARAM_KEY_CONTRACT_PARAMETERS_MODE, actionCommand );
                }
                else if( "filled".equals( actionCommand ) ) {
                    clientSetup.getUserConfig().set( PARAM_KEY_CONTRACT_PARAMETERS_FILLED, String.valueOf( filledButton.isSelected() ) );
                }
                else if( typesButton.isSelected() ) {
                    clientSetup.getUserConfig().set( PARAM_KEY_CONTRACT_PARAMETERS_FILTER, actionCommand );
                }

                // The config is saved after every click, so the choice survives the next start of
                // the client.
                clientSetup.saveUserConfig();

                // смена режима требует нового запроса, остальные фильтры применяются к уже загруженному документу
                if( parametersDocument == null || "all".equals( actionCommand ) || "group".equals( actionCommand ) ) {
                    setData();
                }
                else {
                    setDocument( parametersDocument );
                }
            }
        };

        JToggleButton allParamsButton = new JToggleButton( "все" );
        allParamsButton.setActionCommand( "all" );
        allParamsButton.addActionListener( buttonActionListener );
        // Each mode button takes its state from the saved mode before it joins buttonGroup2. The
        // group button is created selected, but setSelected on the next lines resets it from the
        // saved value, so the saved mode wins.
        allParamsButton.setSelected( allParamsButton.getActionCommand().equals( contractParametersMode ) );
        buttonGroup2.add( allParamsButton );

        JToggleButton groupParamsButton = new JToggleButton( "из группы", true );
        groupParamsButton.setActionCommand( "group" );
        groupParamsButton.addActionListener( buttonActionListener );
        groupParamsButton.setSelected( groupParamsButton.getActionCommand().equals( contractParametersMode ) );
        buttonGroup2.add( groupParamsButton );

        filledButton = new JToggleButton( "только заполненные" );
        filledButton.setActionCommand( "filled" );
        filledButton.addActionListener( buttonActionListener );
        filledButton.setSelected( contractParametersFilled );

        typesButton = new JToggleButton( "фильтр по типам" );
        // Turning type filtering on or off clears the saved filter. A filter is saved again only
        // when a type button is clicked while filtering is on.
        typesButton.addActionListener( new ActionListener() {
            @Override
            public void actionPerformed( ActionEvent event )
            {
                // сброс настроек при переключении режима фильтрации
                clientSetup.getUserConfig().set( PARAM_KEY_CONTRACT_PARAMETERS_FILTER, "" );
                clientSetup.saveUserConfig();

                // Shows or hides the type row and redraws the cached document, with the type
                // filter now on or off.
                extPanel.setVisible( ( ( JToggleButton)event.getSource() ).isSelected() );
                setDocument( parametersDocument );
            }

        } );
        // An empty saved filter means type filtering was off. Any other value restores the toggle
        // and the visible type row.
        typesButton.setSelected( !contractParametersFilter.isEmpty() );
        extPanel.setVisible( !contractParametersFilter.isEmpty() );

        // Item events fire for both deselection and selection. groups_itemStateChanged acts only
        // on SELECTED, and only while fl is true.
        groups.addItemListener( e -> groups_itemStateChanged( e ) );

        // Each TypeToggleButton joins buttonGroup1 and selects itself when its command equals the
        // saved filter. Text is forced on here, and any later button whose command matches takes
        // the selection from it. For example, a saved filter "7" ends with the list button
        // selected, while "" or "1" leaves text selected.
        TypeToggleButton textButton = new TypeToggleButton( "текст", "Папаметр типа текст", "1", contractParametersFilter, buttonActionListener );
        textButton.setSelected( true );

        TypeToggleButton phoneButton = new TypeToggleButton( "телефон", "Параметр типа телефон", "9", contractParametersFilter, buttonActionListener );
        TypeToggleButton addressButton = new TypeToggleButton( "адрес", "Параметр типа адрес", "2", contractParametersFilter, buttonActionListener );
        TypeToggleButton emailButton = new TypeToggleButton( "e-mail", "Параметр типа e-mail", "3", contractParametersFilter, buttonActionListener );
        TypeToggleButton dateButton = new TypeToggleButton( "дата", "Параметр типа дата", "6", contractParametersFilter, buttonActionListener );
        TypeToggleButton flagButton = new TypeToggleButton( "флаг", "Параметр типа флаг", "5", contractParametersFilter, buttonActionListener );
        TypeToggleButton servContractButton = new TypeToggleButton( "обсл. договора", "Параметр типа обслуживание договора", "4", contractParametersFilter, buttonActionListener );
        TypeToggleButton listButton = new TypeToggleButton( "список", "Параметр типа список", "7", contractParametersFilter, buttonActionListener );
        TypeToggleButton multiListButton = new TypeToggleButton( "мультисписок", "Параметр типа мультисписок", "11", contractParametersFilter, buttonActionListener );
        TypeToggleButton contractButton = new TypeToggleButton( "договор", "Параметр типа договор", "8", contractParametersFilter, buttonActionListener );

        extPanel.add( new JLabel( "Тип: " ), new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 0 ), 0, 0 ) );

        extPanel.add( textButton, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 10, 5, 0 ), 0, 0 ) );
        extPanel.add( addressButton, new GridBagConstraints( 2, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 10, 5, 0 ), 0, 0 ) );
        extPanel.add( phoneButton, new GridBagConstraints( 3, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 10, 5, 0 ), 0, 0 ) );

        extPanel.add( emailButton, new GridBagConstraints( 4, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 10, 5, 0 ), 0, 0 ) );
        extPanel.add( flagButton, new GridBagConstraints( 5, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 10, 5, 0 ), 0, 0 ) );
        extPanel.add( dateButton, new GridBagConstraints( 6, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 10, 5, 0 ), 0, 0 ) );

        extPanel.add( listButton, new GridBagConstraints( 7, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 10, 5, 0 ), 0, 0 ) );
        extPanel.add( multiListButton, new GridBagConstraints( 8, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 10, 5, 0 ), 0, 0 ) );
        extPanel.add( contractButton, new GridBagConstraints( 9, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 10, 5, 0 ), 0, 0 ) );
        extPanel.add( servContractButton, new GridBagConstraints( 10, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 10, 5, 5 ), 0, 0 ) );

        BGButton copyButton = new BGButton( "копировать из..." );
        copyButton.addActionListener( new ActionListener() {

            @Override
            public void actionPerformed( ActionEvent e )
            {
                // The copy card and its lists are built on the first click only.
                if( !initCopyPanle ) {
                    initCopyPanel();
                }

                tableLayout.show( tablePanel, "copy" );

                DefaultListModel<ListItem> model = new DefaultListModel<>();
                ContractTabbedPane pane = BGClientBase.getFrame().getTabbedPane();
                // Lists every open tab whose id starts with "contract_", apart from this contract.
                // For a tab id "contract_125", substring(9) gives "125", which is kept as the
                // item's "id" attribute unless it equals getContractId().
                for( int index = 0; index < pane.getTabCount(); index++ ) {
                    final Component comp = pane.getComponentAt( index );
                    if( comp != null && comp instanceof BGTabPanel ) {
                        BGTabPanel panel = (BGTabPanel)comp;
                        String panelId = panel.getTabId();
                        String title = panel.getTabTitle() + " [ " + panel.getAttribute( "contractComment" ) + " ]";
                        if( panelId.startsWith( "contract_" ) ) {
                            String id = panelId.substring( 9 );
                            if( !id.equals( String.valueOf( getContractId() ) ) ) {
                                ListItem item = new ListItem( title );
                                item.setAttribute( "id", id );
                                model.addElement( item );
                            }
                        }
                    }
                }
                contractPanel.getList().setModel( model );
                // The parameter list is emptied because no source contract is selected yet.
                // Picking one in contractPanel loads its parameters.
                paramList.getList().setModel( new DefaultListModel<ListItem>() );
            }
        } );

        // All controls sit in row 0 across seven columns, and extPanel spans all seven columns in
        // row 1 under them.
        JPanel panel = new JPanel( new GridBagLayout() );

        panel.setBorder( new BGTitleBorder( " Параметры" ) );
        panel.add( groupParamsButton, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 0 ), 0, 0 ) );
        panel.add( allParamsButton, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 5, 0 ), 0, 0 ) );
        panel.add( filledButton, new GridBagConstraints( 2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 20, 5, 0 ), 0, 0 ) );
        panel.add( typesButton, new GridBagConstraints( 3, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 20, 5, 0 ), 0, 0 ) );

        panel.add( copyButton, new GridBagConstraints( 4, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 20, 5, 0 ), 0, 0 ) );

        panel.add( new JLabel( "Группа: " ), new GridBagConstraints( 5, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 25, 5, 5 ), 0, 0 ) );
        panel.add( groups, new GridBagConstraints( 6, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

        panel.add( extPanel, new GridBagConstraints( 0, 1, 7, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        return panel;
    }

    private void initCopyPanel()
    {
        JButton returnButton = new JButton( " К списку параметров " );
        returnButton.addActionListener( e -> tableLayout.show( tablePanel, "param" ) );

        JButton copyReplaceButton = new JButton( " Копировать (с заменой) " );
        // "replace" and "add" are sent as the mode attribute of CopyContractParameters. The button
        // captions describe them as overwriting values and filling only empty parameters.
        copyReplaceButton.addActionListener( e -> copyParameters( "replace" ) );

        JButton copyAddButton = new JButton( " Копировать (добавить не заполненые) " );
        copyAddButton.addActionListener( e -> copyParameters( "add" ) );

        contractPanel = new TitleJList( "Договоры" );
        // Each new source contract selection loads that contract's parameters into paramList.
        contractPanel.getList().addListSelectionListener( new ListSelectionListener() {
            @Override
            public void valueChanged( ListSelectionEvent event )
            {
                // Only events with getValueIsAdjusting false trigger a load. Intermediate
                // adjusting events of the same selection are ignored.
                if( !event.getValueIsAdjusting() ) {
                    getParameterList();
                }
            }
        } );

        patternPanel = new TitleJList( "Шаблоны" );
        // A chosen pattern marks the parameters whose ids are in its comma attribute "pids" and
        // unmarks all others.
        patternPanel.getList().addListSelectionListener( new ListSelectionListener() {
            @Override
            public void valueChanged( ListSelectionEvent event )
            {
                if( !event.getValueIsAdjusting() ) {
                    ListItem listItem = patternPanel.getList().getSelectedValue();
                    setSelectedParameterList( Utils.toIntegerSet( (String)listItem.getAttribute( "pids" ) ) );
                }
            }
        } );

        // Switching between all and filled parameters reloads the list for the selected source
        // contract.
        ActionListener filterActionListener = e -> getParameterList();
        JRadioButton allButton = new ParamRadioButton( "все", "all", false, filterActionListener );
        // Starts in filled mode, so by default only parameters with a value are listed for
        // copying.
        JRadioButton filledButton = new ParamRadioButton( "только заполненые", "filled", true, filterActionListener );

        buttonGroupParam = new ButtonGroup();
        buttonGroupParam.add( allButton );
        buttonGroupParam.add( filledButton );

        JPanel filterPanel = new JPanel( new GridBagLayout() );
        filterPanel.add( allButton, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        filterPanel.add( filledButton, new GridBagConstraints( 1, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

        // Holds the parameters of the source contract as items with a selected mark.
        // copyParameters sends the ids of the marked items.
        paramList = new BGControlPanelListSelect( false );

        JPanel paramPanel = new JPanel( new GridBagLayout() );
        paramPanel.setBorder( new BGTitleBorder( "Параметры" ) );
        paramPanel.add( filterPanel, new GridBagConstraints( 0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        paramPanel.add( paramList, new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        JPanel buttonPanel = new JPanel( new GridBagLayout() );
        buttonPanel.add( copyReplaceButton, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        buttonPanel.add( copyAddButton, new GridBagConstraints( 1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        buttonPanel.add( returnButton, new GridBagConstraints( 2, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

        JPanel panel = new JPanel( new GridBagLayout() );

        // Contracts on top left and patterns below them, each with half the vertical weight.
        // Parameters take the right column over both rows, and the buttons sit under it.
        panel.add( contractPanel, new GridBagConstraints( 0, 0, 1, 1, 0, 0.5, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        panel.add( paramPanel, new GridBagConstraints( 1, 0, 1, 2, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        panel.add( patternPanel, new GridBagConstraints( 0, 1, 1, 1, 0, 0.5, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );

        panel.add( Box.createHorizontalGlue(), new GridBagConstraints( 0, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        panel.add( buttonPanel, new GridBagConstraints( 1, 2, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

        tablePanel.add( panel, "copy" );

        // Patterns are requested once, when the card is built. Later openings reuse the loaded
        // list.
        getContractParameterCopyPatternList();

        initCopyPanle = true;
    }

    /**
     * Copies the marked parameters from the contract selected in contractPanel into this contract.
     * Without a selected contract it does nothing.
     */
    protected void copyParameters( String mode )
    {
        ListItem item = contractPanel.getList().getSelectedValue();
        if( item == null ) {
            return;
        }
        // The source contract id comes from the "id" attribute set when the copy button listed the
        // open tabs.
        int contractId = Utils.parseInt( (String)item.getAttribute( "id" ) );

        Set<Integer> pids = new HashSet<>();
        DefaultListModel<ListItem> model = (DefaultListModel<ListItem>)paramList.getList().getModel();
        for( int index = 0; index < model.getSize(); index++ ) {
            item = model.get( index );
            if( item.isSelected() ) {
                // An id that does not parse becomes -1 and is still added to the set.
                pids.add( Utils.parseInt( (String)item.getAttribute( "id" ), -1 ) );
            }
        }

        Request request = new Request();
        request.setModule( "contract" );
        request.setAction( "CopyContractParameters" );
        request.setContractId( getContractId() );
        request.setAttribute( "fromContractId", contractId );
        request.setAttribute( "mode", mode );
        // The ids go as one comma-joined string. With nothing marked the set is empty and the
        // string sent is empty.
        request.setAttribute( "pids", Utils.toString( pids, "," ) );

        Document doc = TransferManager.getDocument( request );
        // Only a good status returns to the parameter card and reloads. On failure the copy card
        // stays open with its choices intact.
        if( ClientUtils.checkStatus( doc ) ) {
            tableLayout.show( tablePanel, "param" );

            setData();
        }
    }

    /**
     * Отправить запрос на удаление истории указанного параметра.
     */
    protected void clearContractHistory()
    {
        // Clears the history of the parameter last loaded by renewHistoryTable, identified by
        // selectedPid and selectedPt. Both are 0 while no load has succeeded.
        int result = JOptionPane.showConfirmDialog( JOptionPane.getRootFrame(),
                                                    "Вы уверены, что хотите очистить историю данного параметра?",
                                                    "Подтверждение", JOptionPane.OK_CANCEL_OPTION );

        if( result == JOptionPane.OK_OPTION ) {
            Request request = new Request();
            request.setModule( "contract" );
            request.setAction( "ClearParameterHistory" );
            request.setAttribute( "cid", getContractId() );
            request.setAttribute( "pid", selectedPid );
            request.setAttribute( "pt", selectedPt );

            Document doc = TransferManager.getDocument( request );
            if( ClientUtils.checkStatus( doc ) ) {
                renewHistoryTable( selectedPid, selectedPt );
            }
        }
    }

    /**
     * Loads the copy patterns. The list always starts with a "Без шаблона" entry, followed by one
     * entry per //data/list/item with its title and pids.
     */
    protected void getContractParameterCopyPatternList()
    {
        Request request = new Request();
        request.setModule( "contract" );
        request.setAction( "GetContractParameterCopyPatternList" );

        Document doc = TransferManager.getDocument( request );
        if( ClientUtils.checkStatus( doc ) ) {
            DefaultListModel<ListItem> model = new DefaultListModel<>();

            ListItem item = new ListItem( "Без шаблона" );
            // The pids "0" of this entry matches no listed parameter unless one has id 0, so
            // choosing it unmarks all parameters.
            item.setAttribute( "pids", "0" );
            model.addElement( item );
            for( Element itemElement : XMLUtils.selectElements( doc, "//data/list/item" ) ) {
                String value = itemElement.getAttribute( "value" );
                if( Utils.isBlankString( value ) ) {
                    value = "н/з";
                }
                item = new ListItem( itemElement.getAttribute( "title" ) );
                item.setAttribute( "pids", itemElement.getAttribute( "pids" ) );
                model.addElement( item );
            }
            patternPanel.getList().setModel( model );
        }
    }

    /**
     * Requests the parameter list of the source contract and rebuilds paramList from it. It does
     * nothing when no contract is selected.
     */
    protected void getParameterList()
    {
        ListItem listItem = contractPanel.getList().getSelectedValue();
        if( listItem != null ) {
            int contractId = Utils.parseInt( (String)listItem.getAttribute( "id" ) );

            Request request = new Request();
            request.setModule( "contract" );
            request.setAction( "GetContractParameterList" );
            request.setAttribute( "cid", contractId );

            Document doc = TransferManager.getDocument( request );
            if( ClientUtils.checkStatus( doc ) ) {
                DefaultListModel<ListItem> model = paramList.getListModel();
                // The old items are removed only after a good reply. A failed request leaves the
                // previous list in place.
                model.removeAllElements();

                // The all/filled radio choice decides which parameters are listed.
                String actionCommand = buttonGroupParam.getSelection().getActionCommand();

                for( Element itemElement : XMLUtils.selectElements( doc, "//data/list/item" ) ) {
                    String value = itemElement.getAttribute( "value" );
                    // An empty or blank value is replaced by "н/з". In filled mode those items are
                    // then left out, so "all" lists every item and "filled" lists only those with
                    // a value.
                    if( Utils.isBlankString( value ) ) {
                        value = "н/з";
                    }
                    if( actionCommand.equals( "all" ) || !value.equals( "н/з" ) ) {
                        // HTML text shows the title followed by the value in italics, for example
                        // a title Phone with value 123 appears as "Phone:  123" with 123 in
                        // italics.
                        ListItem item = new ListItem( "<html>" + itemElement.getAttribute( "title" ) + ":  <i>" + value + "</i></html>" );
                        item.setAttribute( "id", itemElement.getAttribute( "id" ) );
                        model.addElement( item );
                    }
                }
                // Selecting the first pattern clears the marks for the new list through the
                // pattern listener. If the first pattern is already selected the selection does
                // not change, so the listener does not fire.
                patternPanel.getList().setSelectedIndex( 0 );
            }
        }
    }

    /**
     * Marks exactly the parameters whose ids are in pids and unmarks the rest. It does nothing
     * while no pattern is selected.
     */
    protected void setSelectedParameterList( Set<Integer> pids )
    {
        ListItem patternItem = patternPanel.getList().getSelectedValue();
        if( patternItem != null ) {
            DefaultListModel<ListItem> model = paramList.getListModel();
            for( int index = 0; index < model.getSize(); index++ ) {
                ListItem item = model.get( index );
                // Ids that do not parse become -1 and are marked only if the set holds -1.
                item.setSelected( pids.contains( Utils.parseInt( (String)item.getAttribute( "id" ), -1 ) ) );
            }
            // The items are changed in place without notifying the model, so the list is repainted
            // to show the new marks.
            paramList.getList().repaint();
        }
    }

    @Override
    public void setData()
    {
        // The customer panel above is refreshed on every reload, together with the parameter
        // table.
        customerParamPanel.performAction( "refresh" );

        Request request = new Request();
        request.setModule( module );
        request.setAction( "ContractParameters" );
        request.setContractId( getContractId() );
        // Asks for all parameters when the mode button "all" is selected. Otherwise only the
        // parameters of the contract's group are requested.
        if( "all".equals( buttonGroup2.getSelection().getActionCommand() ) ) {
            request.setAttribute( "all", "1" );
        }

        if( !isGet ) {
            request.setAttribute( "list", "1" );
        }

        // The reply is cached even when its status is bad. setDocument then skips it, and later
        // filter clicks redraw nothing until a good reply arrives.
        parametersDocument = TransferManager.getDocument( request );

        setDocument( parametersDocument );
    }

    @Override
    public void setDocument( Document doc )
    {
        // A reply with a bad status changes no widgets, and fl keeps its previous value.
        if( ClientUtils.checkStatus( doc ) ) {
            // Stops the table-model and group listeners for the rest of this method, so filling
            // the widgets sends no requests. fl is set back to true at the end of the method.
            fl = false;
            Element condel = XMLUtils.selectElement( doc, "//condel" );
            isGet = true;
            Element groupsNode = XMLUtils.selectElement( doc, "//groups" );
            // The group list is replaced only when the reply carries groups. Otherwise the combo
            // keeps its current items.
            if( groupsNode != null && groupsNode.hasChildNodes() ) {
                groups.setModel( ClientUtils.buildComboBox( groupsNode, null ) );
            }

            // Selects the combo item whose object equals the contract's pgid, which defaults to
            // "0". If no item matches, the combo keeps its current selection.
            String pgid = XMLUtils.getAttribute( condel, "pgid", "0" );
            for( int i = 0; i < groups.getItemCount(); i++ ) {
                ComboBoxItem item = groups.getItemAt( i );
                if( pgid.equals( item.getObject().toString() ) ) {
                    groups.setSelectedIndex( i );
                    break;
                }
            }
            // A null type filter means all types are shown. A type command is passed only while
            // type filtering is on.
            String button = null;
            if( typesButton.isSelected() ) {
                button = buttonGroup1.getSelection().getActionCommand();
            }
            tableContractParameters.setRowsData( XMLUtils.selectNode( doc, "//parameters" ), button, filledButton.isSelected() );

            fl = true;
        }
    }

    /**
     * Sends a text or flag value from the table. It sends nothing when the value's class does not
     * fit the type, such as a flag whose cell does not hold a Boolean.
     */
    private void updateParameter( String action, String pt, String pid, Object value, int row )
    {
        Request request = new Request();
        request.setModule( module );
        request.setAction( action );
        request.setContractId( getContractId() );
        // The contract id goes both as the request's contract id and as the "id" attribute, as a
        // string.
        request.setAttribute( "id", String.valueOf( getContractId() ) );
        request.setAttribute( "pid", pid );
        if( pt.equals( "1" ) && value instanceof String ) {
            request.setAttribute( "value", value );
            // The status check reports an error to the user, but setData runs either way, so the
            // table always shows the server's current values after an edit.
            ClientUtils.checkStatus( TransferManager.getDocument( request ) );
            setData();
        }
        else if( pt.equals( "5" ) && value instanceof Boolean ) {
            // The Boolean is sent as "1" or "0".
            request.setAttribute( "value", ( (Boolean)value ).booleanValue() ? "1" : "0" );
            ClientUtils.checkStatus( TransferManager.getDocument( request ) );
            setData();
        }
    }

    /**
     * Moves the contract to the group chosen in the combo, then reloads on success so the "group"
     * mode shows that group's parameters.
     */
    private void groups_itemStateChanged( ItemEvent e )
    {
        if( fl ) {
            // JComboBox fires DESELECTED for the old item and SELECTED for the new one. Only
            // SELECTED sends the request, so each change sends one request.
            if( e.getStateChange() == ItemEvent.SELECTED ) {
                ComboBoxItem item = (ComboBoxItem)groups.getSelectedItem();
                Request request = new Request();
                request.setModule( module );
                request.setAction( "SetGrContract" );
                request.setAttribute( "pgid", item.getObject() );
                request.setContractId( getContractId() );
                if( ClientUtils.checkStatus( TransferManager.getDocument( request ) ) ) {
                    setData();
                }
            }
        }
    }

    private void renewHistoryTable( int parameterId, int parameterType )
    {
        // The history fetch runs through Async. selectedPid and selectedPt are cleared first and
        // set only after a successful fetch, so clearContractHistory never targets a parameter
        // other than the one whose history loaded. A failed fetch leaves the history card.
        selectedPid = 0;
        selectedPt = 0;
        Async.of( (ThrowingRunnable)() -> {
            try {
                historyTableModel.setData( getContext().
                                getWebService( ContractService.class, 0 ).contractParameterHistoryList( getContractId(), parameterId, parameterType ) );
                selectedPid = parameterId;
                selectedPt = parameterType;
            }
            catch( Exception ex ) {
                tableLayout.show( tablePanel, "param" );
                ClientUtils.showErrorMessageDialog( ex );
            }
        });
    }

    /**
     * Enter opens the editor of the selected row. Without a selection getSelectedRow returns -1
     * and nothing happens.
     */
    private void tableContract_enterPressed()
    {
        int row = tableContractParameters.getSelectedRow();
        if( row > -1 ) {
            openEditor( row );
        }
    }

    private void tableContract_mouseClicked( MouseEvent e )
    {
        // Only left-button clicks are handled.
        if( ( e.getModifiers() & InputEvent.BUTTON1_MASK ) == 0 ) {
            return;
        }

        int row = tableContractParameters.getSelectedRow();

        // A single click in column 2 opens the history card. Swing also delivers a click count of
        // 1 before the 2 of a double click, so a double click in column 2 first shows the history
        // and then opens the editor.
        if( e.getClickCount() == 1 && row > -1 ) {
            ContractParameterTableRow tr = (ContractParameterTableRow)tableContractParameters.getValueAt( row, 0 );

            int col = tableContractParameters.getSelectedColumn();
            // Parameters of type 10 do not open the history card.
            if( col == 2 && tr.getParameterType() != 10 ) {
                if( !initHistoryPanel ) {
                    initHistoryPanel();
                }

                tableLayout.show( tablePanel, "history" );

                // The history card is shown at once and filled when the asynchronous load
                // finishes. On failure renewHistoryTable switches back to the parameter card.
                renewHistoryTable( tr.getParameterId(), tr.getParameterType() );
            }
        }
        else if( e.getClickCount() == 2 && row > -1 ) {
            // A double click on any column opens the editor for the row.
            openEditor( row );
        }
    }

    /**
     * Starts editing the parameter in the given row in the way its type needs. Dialog types
     * receive a ContractParamEditorData with the contract, parameter id, title and context. The
     * contract tree event is published after the switch for every type, including those without a
     * case here.
     */
    private void openEditor( int row )
    {
        ContractParameterTableRow tableRow = (ContractParameterTableRow)tableContractParameters.getValueAt( row, 0 );

        int parameterId = tableRow.getParameterId();

        ContractParamEditorData data = new ContractParamEditorData();
        data.setClientContext( getContext() );
        data.setContractId( getContractId() );
        data.setParameterId( tableRow.getParameterId() );
        data.setParameterTitle( tableRow.getTitle() );
        data.setEntityType( EntityType.CONTRACT_PARAMETER );

        switch( tableRow.getParameterType() ) {
            case 1:
                // Text is edited inline in column 1. Committing the edit fires the table-model
                // listener, which sends UpdateParameterType1.
                tableContractParameters.editCellAt( row, 1 );
                break;

            case 2:
                new ContractParamAddressEditorDialog( "Редактор параметра типа \"Адрес\"", data ).getDialog().setVisible( true );
                break;

            case 3:
                new ContractParamEmailEditorDialog( "Редактор параметра типа \"E-mail\"", data ).getDialog().setVisible( true );
                break;

            case 4:
                new ContractParamServiceEditorDialog( "Редактор параметра типа \"Обслуживание договора\"", data ).getDialog().setVisible( true );
                break;

            case 5:
                // The flag is toggled by writing the opposite Boolean into the cell. This fires
                // the table-model listener, which sends UpdateParameterType5 and reloads.
                tableContractParameters.setValueAt( ( (Boolean)tableContractParameters.getValueAt( row, 1 ) ).booleanValue() ? Boolean.FALSE : Boolean.TRUE, row, 1 );
                break;

            case 6:
                // The shown value is parsed with the pattern dd.MM.yyyy, so for example
                // "05.03.2021" becomes 5 March 2021, and the dialog starts from that date.
                data.value = new EntityAttrDate( getContractId(), tableRow.getParameterId(), TimeUtils.parseDate( (String)tableRow.getValue(), "dd.MM.yyyy" ) );

                new ContractParamDateEditorDialog( "Редактор параметра типа \"Дата\"", data ).getDialog().setVisible( true );
                break;

            case 7:
                new ContractParamListEditorDialog( "Редактор параметра типа \"Список\"", data ).getDialog().setVisible( true );
                break;

            case 8:
                DialogContractSelect dialog = new DialogContractSelect( true, true, 0 );
                if( "ok".equals( dialog.showDialog() ) ) {
                    final String selected[] = dialog.getSelected();

                    final Request request = new Request();
                    request.setModule( module );
                    request.setAction( "UpdateParameterType8" );
                    request.setAttribute( "cid", getContractId() );
                    request.setAttribute( "pid", parameterId );
                    // Only the first selected contract is sent as the value. After a good status
                    // the table reloads.
                    request.setAttribute( "value", selected[0] );

                    if( ClientUtils.checkStatus( TransferManager.getDocument( request ) ) ) {
                        setData();
                    }
                }
                // The dialog is disposed whether or not the user chose a contract.
                dialog.dispose();
                break;

            case 9:
                try {
                    // The allowed phone formats are fetched from the service before the editor
                    // opens. If the fetch fails, an error dialog appears and no editor opens.
                    String formats = getContext().
                                    getWebService( ContractParameterService.class, 0 ).paramPhoneFormats();

                    new ContractParamPhoneEditorDialog( "Редактор параметра типа \"Телефон\"", data, formats ).open();
                }
                catch( Exception ex ) {
                    ClientUtils.showErrorMessageDialog( ex );
                }
                break;

            case 11:
                new ContractParamMultiListEditorDialog( "Редактор параметра типа \"Мультисписок\"", data ).getDialog().setVisible( true );
                break;
        }

        // обновление дерева договоров
        EventBus.publish( new UpdateContractTreeEvent( getModuleId(), getContractId() ) );
    }

    /**
     * Table model of the history card with the columns change time, value set and who changed it,
     * filled by renewHistoryTable.
     */
    class HistoryTableModel
        extends BGTableModel<ContractParameterHistoryData>
    {
        public HistoryTableModel()
        {
            super( HistoryTableModel.class.getName() );
        }

        protected void initColumns()
        {
            // The time column and the author column are fixed at 180 and 200 pixels. The value
            // column passes -1 for its widths and takes the remaining space.
            addColumn( "Дата изменения", 180, 180, 180, "when", true ).setTableCellRenderer( DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS() );
            addColumn( "Установленное значение", -1, -1, -1, "value", true ).setTableCellRenderer( HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "Кто изменил", 200, 200, 200, "who", true ).setTableCellRenderer( HorizontalAlignmentTableCellRenderer.CENTER() );
        }
    }

    /**
     * A titled panel around a scrolled list that allows only one selected item. The copy card uses
     * it for the contracts and the patterns.
     */
    private class TitleJList
        extends JPanel
    {
        private JList<ListItem> list = new JList<>();

        public TitleJList( String title )
        {
            setBorder( new BGTitleBorder( title ) );
            setLayout( new GridBagLayout() );
            setMinimumSize( new Dimension( 200, 100 ) );
            setPreferredSize( new Dimension( 350, 200 ) );

            add( new JScrollPane( list ), new GridBagConstraints( 0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
            list.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
            list.setBorder( BorderFactory.createEmptyBorder( 3, 3, 3, 3 ) );
        }

        public JList<ListItem> getList()
        {
            return list;
        }
    }

    /**
     * A radio button whose action command names the filter ("all" or "filled") that
     * getParameterList reads from buttonGroupParam.
     */
    private class ParamRadioButton
        extends JRadioButton
    {
        public ParamRadioButton( String text, String actionCommand, boolean selected, ActionListener actionListener )
        {
            super( text );
            setSelected( selected );
            setActionCommand( actionCommand );
            addActionListener( actionListener );
        }
    }

    private class TypeToggleButton
        extends JToggleButton
    {
        /**
         * Joins buttonGroup1 before setting its state, so selecting it deselects any other type
         * button. The action command is the parameter type code that setDocument passes to the
         * table as the filter.
         */
        public TypeToggleButton( String text, String toolTipText, String actionCommand, String contractParametersFilter, ActionListener actionListener )
        {
            super( text );
            setToolTipText( toolTipText );
            setActionCommand( actionCommand );
            addActionListener( actionListener );
            buttonGroup1.add( this );

            // The saved filter is compared with the action command, so only the button for the
            // saved type starts selected.
            setSelected( actionCommand.equals( contractParametersFilter ) );
        }
    }


    /**
     * The two-argument init always throws, so callers must use the three-argument form with the
     * contract id.
     */
    @Override
    @Deprecated
    public void init(final String module, final int mid) {
        throw new UnsupportedOperationException("Use init( JFrame frame, final String module, final int mid, final int cid )");
    }

    /**
     * Sets the module and module id and then the contract id. All three must be set before setData
     * builds its first request.
     */
    public void init(final String module, final int moduleId, final int contractId) {
        super.init(module, moduleId);
        super.setContractId(contractId);
    }

    /**
     * Only passes the id to BGPanel and does not reload. A reload needs a separate call to
     * setData.
     */
    @Override
    public void setContractId(int id) {
        super.setContractId(id);
    }
}
