/*
 * Shows and edits the tariff plans attached to one contract: a header with the contract's default
 * tariff group, a single-selection table of contract tariffs, and a variables panel that follows
 * the clicked row. Named actions registered in initActions are fired through performAction from
 * mouse clicks, the header button, popup items and the editor dialog. Most changes end with the
 * "refresh" action, which reloads the domain, the default group and the table from the server.
 * That refresh also writes domainId and tariffGroupId, which the default-group dialog later reads
 * to filter and preselect its list.
 */
package ru.seltevo.bgbilling.kernel.tariff.client;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeListener;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffVar;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractTariffService;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGOptionPane;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.list.BGUList;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Period;

/**
 * Panel for the current context's contract; it reads the contract id from getContext() each time
 * an action runs, not once at build time.
 */
public class ContractCommonTariff extends BGUPanel {

    /**
     * Domain of the current contract, set by the refresh action, or 0 when the contract is not
     * found; the default-group dialog offers only groups of domain 0 or of this domain.
     */
    private int domainId = 0;
    /**
     * Id of the contract's default tariff group as last loaded or chosen; 0 means none is set or
     * the stored group was missing from the directory. Used to preselect the entry in the
     * default-group dialog.
     */
    private int tariffGroupId = 0;
    /**
     * Built on first use by getPopupMenu and reused after that.
     */
    private JPopupMenu popupMenu = null;
    /**
     * Read-only header field with the default group's title, written by the refresh action and by
     * the default-group dialog.
     */
    private JTextField tariffGroupTitle = new JTextField();

    private ContractCommonTariffTableModel tableModel = null;
    /**
     * Created in jbInit; it shows the variables of whichever tariff was last left-clicked.
     */
    private TariffVariablePanel tariffVariablePanel = null;

    @SuppressWarnings("rawtypes")
    @Override
    protected void jbInit() throws Exception {

        // The model must exist before the table is built on it; its constructor also loads the
        // plan and group directories.
        tableModel = new ContractCommonTariffTableModel();

        final BGUTable table = new BGUTable(tableModel);
        // Single selection keeps tableModel.getSelectedRow() pointing at one row, which every
        // action and popup item relies on.
        table.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        table.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseClicked( MouseEvent e )
                {
                    // Right-click opens the menu only when the clicked row is already the selected
                    // one, because the menu items act on the selection rather than on the row
                    // under the pointer.
                    if( getPopupMenu() != null && SwingUtilities.isRightMouseButton( e ) && table.getSelectedRow() == table.rowAtPoint( e.getPoint() ) )
                    {
                        getPopupMenu().show( table, e.getX(), e.getY() );
                    }
                    if( SwingUtilities.isLeftMouseButton( e ) )
                    {
                        ContractTariff contractTariff = tableModel.getSelectedRow();
                        // With no row selected, 0 is passed in place of a tariff id rather than
                        // reading from a null row.
                        tariffVariablePanel.showTariffVariables( contractTariff != null ? contractTariff.getId() : 0 );
                    }
                    // Checked apart from the button tests, so a left double click both updates the
                    // variables panel (on each click) and opens the editor for the selected row.
                    if( e.getClickCount() == 2 )
                    {
                        performAction( "edit" );
                    }
                }
            });

        tariffVariablePanel = new TariffVariablePanel();

        // Three stacked rows: the header stretches only across, the table takes all spare height
        // (weighty 1), and the variables panel keeps its preferred height.
        setLayout( new GridBagLayout() );
        add( getTariffGroupPanel(), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 5, 5 ), 0, 0 ) );
        add( new JScrollPane( table ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        add( tariffVariablePanel, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
    }

    private JPanel getTariffGroupPanel()
    {
        // The background is read before the field is disabled and set back afterwards, so the
        // field cannot be edited yet keeps its normal colour; the font keeps family and size and
        // becomes bold.
        Font font = tariffGroupTitle.getFont();
        Color bgColor = tariffGroupTitle.getBackground();
        tariffGroupTitle.setEnabled( false );
        tariffGroupTitle.setBackground( bgColor );
        tariffGroupTitle.setHorizontalAlignment( SwingConstants.CENTER );
        tariffGroupTitle.setFont( new Font( font.getFamily(), Font.BOLD, font.getSize() ) );

        JButton button = new JButton( ClientUtils.getIcon( "edit" ) );
        // Opens the default-group dialog through the same named action the rest of the panel uses.
        button.addActionListener( e -> performAction( "editTariffGroup" ) );

        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( new JLabel( "Группа тарифов по умолчанию:" ), new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
        panel.add( tariffGroupTitle, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets( 0, 5, 0, 0 ), 0, 0 ) );
        panel.add( button, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets( 0, 10, 0, 0 ), 0, 0 ) );

        return panel;
    }

    /**
     * Three items in this order: copy, change and close; each works on the row selected at the
     * moment it is clicked.
     */
    private JPopupMenu getPopupMenu()
    {
        if( popupMenu == null )
        {
            popupMenu = new JPopupMenu();
            popupMenu.add( getCopyMenuItem() );
            popupMenu.add( getChangeMenuItem() );
            popupMenu.add( getCloseMenuItem() );
        }
        return popupMenu;
    }

    /**
     * Copies the selected tariff into a new record with the same plan, group, position and
     * comment, then lets the user adjust it in the editor before it is saved.
     */
    private JMenuItem getCopyMenuItem()
    {
        return new JMenuItem( "Скопировать тариф" )
        {
            {
                addActionListener( e -> {
                    ContractTariff oldContractTariff = tableModel.getSelectedRow();
                    if( oldContractTariff == null ) {
                        return;
                    }
                    // New record for the current contract; its period starts today with no end
                    // date, which the editor shows as the default.
                    ContractTariff newContractTariff = ContractTariff.builder()
                            .setContractId( getContext().getContractId() )
                            .setTariffPlanId( oldContractTariff.getTariffPlanId() )
                            .setTariffGroupId( oldContractTariff.getTariffGroupId() )
                            .setPosition( oldContractTariff.getPosition() )
                            .setComment( oldContractTariff.getComment() )
                            .setPeriod( new Period( LocalDate.now(), null ) )
                            .setTariffGroupId( oldContractTariff.getTariffGroupId() ).build();

                    new ContractTariffDialog( "Редактор тарифа", newContractTariff ).open();

                    // The follow-up steps run only when the new tariff carries a positive id,
                    // which doApply sets from the server's reply after a successful save.
                    if( newContractTariff.getId() > 0 ) {

                        ContractTariffService contractTariffService = getContext().getWebService( ContractTariffService.class, 0 );

                        Period newPeriod = newContractTariff.getPeriod();
                        if( newPeriod != null ) {
                            LocalDate fromDate = newPeriod.getLocalDateFrom();
                            Period oldPeriod = oldContractTariff.getPeriod();
                            // The old tariff is closed the day before the new one starts, but only
                            // if its own start is unknown or earlier; for example an old start on
                            // the 1st and a new start on the 10th end the old one on the 9th,
                            // while an old start on the 10th or later leaves it untouched.
                            if( fromDate != null && (oldPeriod.getLocalDateFrom() == null || oldPeriod.getLocalDateFrom().isBefore( fromDate ) ) ) {
                                oldPeriod.setLocalDateTo( fromDate.minusDays( 1 ) );
                                try {
                                    contractTariffService.contractTariffUpdate( oldContractTariff );
                                    // Reloads the table so the shortened period of the old tariff
                                    // shows; on failure the error is shown and the copy still goes
                                    // on to the variables.
                                    performAction( "refresh" );
                                } catch( BGException e1 ) {
                                    ClientUtils.showErrorMessageDialog( e1 );
                                }
                            }
                        }
                        // копируем переменные тарифа
                        try {
                            // Only variables with a non-null value are carried over, and this step
                            // runs even when closing the old tariff was skipped or failed.
                            List<ContractTariffVar> tariffVarList = contractTariffService.contractTariffVars( oldContractTariff.getId() ).stream().filter( tariffVar -> tariffVar.getValue() != null ).toList();
                            for( ContractTariffVar contractTariffVar : tariffVarList ) {
                                // Each kept variable is given the new tariff's id and passed to
                                // contractTariffVarUpdate one at a time; an error leaves the loop,
                                // so the remaining variables are not copied.
                                contractTariffVar.setContractTarifffId( newContractTariff.getId() );
                                contractTariffService.contractTariffVarUpdate( contractTariffVar );
                            }
                        } catch( BGException e1 ) {
                            ClientUtils.showErrorMessageDialog( e1 );
                        }
                    }
                });

            }
        };
    }

    /**
     * Replaces the selected tariff: the new record keeps position and group, gets an empty
     * comment, records the old tariff id as the one it replaces, and copies no plan id from the
     * old tariff.
     */
    private JMenuItem getChangeMenuItem()
    {
        return new JMenuItem( "Сменить тариф" )
        {
            {
                addActionListener( e -> {
                    ContractTariff oldContractTariff = tableModel.getSelectedRow();
                    if( oldContractTariff != null ) {
                        ContractTariff newContractTariff = ContractTariff.builder()
                                .setContractId(getContext().getContractId() )
                                .setPosition( oldContractTariff.getPosition() )
                                .setComment( "" ).setPeriod( new Period( LocalDate.now(), null ) )
                                .setReplacedFromContractTariffId( oldContractTariff.getId() )
                                .setTariffGroupId( oldContractTariff.getTariffGroupId() ).build();

                        new ContractTariffDialog( "Редактор тарифа", newContractTariff ).getDialog().setVisible( true );
                        // Unlike the copy item, no tariff variables are copied; after a save only
                        // the old tariff's period is adjusted.
                        if( newContractTariff.getId() > 0 ) {
                            Period newPeriod = newContractTariff.getPeriod();
                            if( newPeriod != null ) {
                                LocalDate fromDate = newPeriod.getLocalDateFrom();
                                Period oldPeriod = oldContractTariff.getPeriod();
                                // Same closing rule as the copy item: the old tariff ends the day
                                // before the new start when its own start is unknown or earlier.
                                if( fromDate != null && (oldPeriod.getLocalDateFrom() == null || oldPeriod.getLocalDateFrom().isBefore( fromDate ) ) ) {
                                    oldPeriod.setLocalDateTo( fromDate.minusDays( 1 ) );
                                    try {
                                        getContext().getWebService( ContractTariffService.class ).contractTariffUpdate( oldContractTariff );
                                        performAction( "refresh" );
                                    } catch( BGException e1 ) {
                                        ClientUtils.showErrorMessageDialog( e1 );
                                    }
                                }
                            }
                        }
                    }
                });
            }
        };
    }

    /**
     * Ends the selected tariff today by setting its period end to the current date and saving it.
     */
    private JMenuItem getCloseMenuItem()
    {
        return new JMenuItem( "Закрыть тариф (сегодня)" )
        {
            {
                addActionListener( e -> {
                    ContractTariff contractTariff = tableModel.getSelectedRow();
                    if( contractTariff != null ) {
                        Period period = contractTariff.getPeriod();
                        // A tariff without a period object is left as it is, with no message.
                        if( period != null ) {
                            LocalDate now = LocalDate.now();
                            // compareTo is positive only when the start lies after today, so a
                            // tariff starting tomorrow is refused, while one starting today is
                            // closed with start and end both today.
                            if( period.getLocalDateFrom() != null && period.getLocalDateFrom().compareTo( now ) >= 1 ) {
                                ClientUtils.showErrorMessageDialog( "Окончание тарифа раньше начала!" );
                            } else {
                                period.setLocalDateTo( now );
                                try {
                                    getContext().getWebService( ContractTariffService.class ).contractTariffUpdate( contractTariff );
                                    performAction( "refresh" );
                                } catch( BGException e1 ) {
                                    ClientUtils.showErrorMessageDialog( e1 );
                                }
                            }
                        }
                    }
                });

            }
        };
    }

    /**
     * Registers the named actions this panel answers to; the performAction calls elsewhere in the
     * panel use these exact names, so renaming one means renaming every such call.
     */
    @Override
    protected void initActions()
    {
        new DefaultAction( "refresh", "Обновить", ClientUtils.getIcon( "refresh" ) )
        {
            @Override
            public void actionPerformedImpl( ActionEvent actionEvent ) throws Exception
            {
                try {
                    // Reads everything fresh for the context's contract; one BGException aborts
                    // the remaining steps, so the header may already be updated while the table
                    // keeps its old rows.
                    int contractId = ContractCommonTariff.this.getContext().getContractId();

                    Contract contract = ContractCommonTariff.this.getContext().getWebService( ContractService.class ).contractGet( contractId );
                    // A missing contract yields domain 0, which limits the default-group dialog to
                    // groups of domain 0.
                    domainId = contract != null ? contract.getDomainId() : 0;

                    // Reset first, so a contract without a stored group, or with a group id absent
                    // from the TariffGroup directory, shows the placeholder and keeps
                    // tariffGroupId at 0.
                    tariffGroupId = 0;
                    String title = "<не установлена>";
                    ContractTariffGroup contractTariffGroup = ContractCommonTariff.this.getContext().getWebService( ContractTariffService.class ).contractTariffGroupGet( contractId );
                    if( contractTariffGroup != null ) {
                        TariffGroup tariffGroup = ContractCommonTariff.this.getContext().getDirectory( TariffGroup.class ).get( contractTariffGroup.getTariffGroupId() );
                        if( tariffGroup != null ) {
                            title = tariffGroup.getTitle();
                            tariffGroupId = contractTariffGroup.getTariffGroupId();
                        }
                    }
                    tariffGroupTitle.setText( title );

                    // All rows are replaced with the list returned for this contract.
                    tableModel.setData( ContractCommonTariff.this.getContext().getWebService( ContractTariffService.class ).contractTariffList( contractId, null, 0, 0 ) );
                } catch( BGException ex ) {
                    ClientUtils.showErrorMessageDialog( ex );
                }
            }
        };

        new DefaultAction( "new", "Новый тариф" )
        {
            @Override
            public void actionPerformedImpl( ActionEvent e ) throws Exception
            {
                // Group id -1 is what the table shows as "По умолчанию"; the period starts today
                // with no end, and saving in the dialog inserts the record and refreshes.
                ContractTariff contractTariff = ContractTariff.builder().setContractId( ContractCommonTariff.this.getContext().getContractId() ).setTariffGroupId( -1 ).setPeriod( new Period( LocalDate.now(), null ) ).build();
                new ContractTariffDialog( "Редактор тарифа", contractTariff ).getDialog().setVisible( true );
            }
        };

        new DefaultAction( "edit", "Редактировать тариф" )
        {
            @Override
            public void actionPerformedImpl( ActionEvent e ) throws Exception
            {
                ContractTariff contractTariff = tableModel.getSelectedRow();
                // Does nothing when no row is selected; a double click on the table also leads
                // here.
                if( contractTariff != null ) {
                    new ContractTariffDialog( "Редактор тарифа", contractTariff ).getDialog().setVisible( true );
                }
            }
        };

        new DefaultAction( "editTariffGroup", "Редактировать группу тарифов" )
        {
            @Override
            public void actionPerformedImpl( ActionEvent e ) throws Exception
            {
                // A new dialog is built on every call, so the group list is reloaded from the
                // server each time it opens.
                getContractTariffGroupDialog().setVisible( true );
            }
        };

        new DefaultAction( "delete", "Удалить тариф" )
        {
            @Override
            public void actionPerformedImpl( ActionEvent e ) throws Exception
            {
                ContractTariff contractTariff = tableModel.getSelectedRow();
                if( contractTariff != null ) {
                    // After a successful delete the variables panel is cleared and filtered again,
                    // and the contract tree is told to update.
                    if( ClientUtils.confirm( "Удалить тариф?", "Удаление" ) ) {
                        try {
                            ContractCommonTariff.this.getContext().getWebService( ContractTariffService.class ).contractTariffDelete( contractTariff.getId() );
                            tariffVariablePanel.clearContractTariffVars();
                            tariffVariablePanel.doFilterTariffVariables();
                            EventBus.publish( new UpdateContractTreeEvent( 0, ContractCommonTariff.this.getContext().getContractId() ) );
                        } catch( BGException ex ) {
                            ClientUtils.showErrorMessageDialog( ex );
                        }
                    }
                    // Runs for any selected row, whether the user confirmed, cancelled, or the
                    // delete failed.
                    ContractCommonTariff.this.performAction( "refresh" );
                }
            }
        };
    }

    /**
     * Builds the default-group chooser: a placeholder with id 0 meaning no group, then each tariff
     * group of domain 0 or of domainId; the first option button stores the choice.
     */
    private JDialog getContractTariffGroupDialog()
    {
        BGUList<IdTitle> tariffGroups = new BGUList<IdTitle>();
        tariffGroups.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

        try {
            List<IdTitle> listData = new ArrayList<IdTitle>();
            listData.add( new IdTitle( 0, "<не установлена>" ) );
            // For example, with domainId 5, groups of domains 0 and 5 are listed and a group of
            // domain 7 is left out.
            getContext().getWebService( TariffService.class, 0 ).tariffGroupList().stream().filter( t -> t.getDomainId() == 0 || t.getDomainId() == domainId ).forEach( g -> listData.add( g.toIdTitle() ) );
            tariffGroups.setData( listData );

            // Preselects the current default; 0 selects the placeholder, and an id that matches no
            // listed entry leaves nothing selected.
            for( IdTitle idTitle : listData ) {
                if( idTitle.getId() == tariffGroupId ) {
                    tariffGroups.setSelectedValue( idTitle, true );
                    break;
                }
            }
        } catch( Exception e ) {
            // If loading fails, setData is never reached and the dialog opens with an empty list.
            ClientUtils.showErrorMessageDialog( e );
        }

        JScrollPane scrollPane = new JScrollPane( tariffGroups );
        // The fixed 500 by 250 size keeps the list usable even when it holds few entries.
        scrollPane.setMinimumSize( new Dimension( 500, 250 ) );
        scrollPane.setPreferredSize( new Dimension( 500, 250 ) );

        JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( scrollPane, new GridBagConstraints( 0, 1, 1, 1, 1, 1, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets( 3, 0, 0, 0 ), 0, 0 ) );

        BGOptionPane optionPane = new BGOptionPane( panel, "Выбор группы тарифов по умолчанию" );
        JDialog dialog = optionPane.getDialog();

        ((JButton)optionPane.getOptions()[0]).addActionListener( e -> {
            try {
                IdTitle idTitle = tariffGroups.getSelectedValue();
                // With nothing selected the user gets an error and the dialog stays open.
                if( idTitle == null ) {
                    ClientUtils.showErrorMessageDialog( "Выберите \"Группу тарифов\"!" );
                    return;
                }

                // Choosing the placeholder sends id 0; the local tariffGroupId and the header
                // title change only after the server call succeeds, and only then is the dialog
                // closed, so a failure leaves it open for another try.
                getContext().getWebService( ContractTariffService.class ).contractTariffGroupSet( getContext().getContractId(), idTitle.getId() );
                tariffGroupId = idTitle.getId();

                tariffGroupTitle.setText( idTitle.getTitle() );

                dialog.setVisible( false );
                dialog.dispose();

            } catch( Exception ex ) {
                ClientUtils.showErrorMessageDialog( ex );
            }
        } );

        return dialog;
    }

    /**
     * Editor for one ContractTariff: the left column filters by module and usage, the middle lists
     * plans with the group combo below, the right holds position, period and comment; doApply
     * copies the fields back into data and saves it.
     */
    class ContractTariffDialog extends BGEditorDialog<ContractTariff>
    {
        private JTextArea tariffComment = new JTextArea( 7, 20 );
        private JTextField tariffPosition = new JTextField( 10 );
        /**
         * Both check boxes start selected (set in getTariffFilterPanel) and are sent to the server
         * as flags by setTariffList.
         */
        private JCheckBox showUsed = new JCheckBox("только используемые");
        private JCheckBox contractFilter = new JCheckBox("фильтр по договору");
        /**
         * Module filter; its first entry has id -1, meaning any module.
         */
        private BGUList<IdTitle> modules = new BGUList<>();
        private BGUList<IdTitle> tariffPlans = new BGUList<>();
        /**
         * Tariff groups of this contract; the selected id also filters the plan list and is stored
         * into data by doApply.
         */
        private BGUComboBox<IdTitle> tariffGroup = new BGUComboBox<>();
        private BGControlPanelPeriodNoB periodPanel = new BGControlPanelPeriodNoB();

        public ContractTariffDialog( String title, ContractTariff data ) {
            super( title, data );
        }

        @Override
        public void doDialogPanel()
        {
            // gridy++ stacks the position, period and comment rows in one column; only the comment
            // area takes spare height.
            int gridy = 0;
            JPanel tariffParamPanel = new JPanel( new GridBagLayout() );
            tariffParamPanel.add( new JLabel( "Позиция:" ),
                    new GridBagConstraints( 0, gridy++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                            new Insets( 0, 0, 0, 0 ), 0, 0 ) );
            tariffParamPanel.add( tariffPosition,
                    new GridBagConstraints( 0, gridy++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                            new Insets( 3, 0, 0, 0 ), 0, 0 ) );

            tariffParamPanel.add( new JLabel( "Период:" ), new GridBagConstraints( 0, gridy++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
            tariffParamPanel.add( periodPanel, new GridBagConstraints( 0, gridy++, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 3, 0, 0, 0 ), 0, 0 ) );
            tariffParamPanel.add( new JLabel( "Комментарий:" ), new GridBagConstraints( 0, gridy++, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
            tariffParamPanel.add( new JScrollPane( tariffComment ), new GridBagConstraints( 0, gridy++, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 3, 0, 0, 0 ), 0, 0 ) );

            int gridx = 0;
            JPanel tariffPanel = new JPanel( new GridBagLayout() );
            // The filter panel is built before the list panel, so its listener on the group combo
            // is already attached when getTariffListPanel fills that combo.
            tariffPanel.add( getTariffFilterPanel(), new GridBagConstraints( gridx++, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
            tariffPanel.add( getTariffListPanel(), new GridBagConstraints( gridx++, 0, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
            tariffPanel.add( tariffParamPanel,
                    new GridBagConstraints( gridx++, 0, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.BOTH,
                            new Insets( 5, 5, 0, 5 ), 0, 0 ) );
            panel.add( tariffPanel, new GridBagConstraints( 0, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

            tariffPosition.setHorizontalAlignment( JTextField.CENTER );
            // Fields are filled from data only after the panels exist; a position of 0 shows as
            // "0".
            tariffPosition.setText( String.valueOf( data.getPosition() ) );
            periodPanel.setPeriod( data.getPeriod() );
            tariffComment.setWrapStyleWord( true );
            tariffComment.setLineWrap( true );
            tariffComment.setMargin( new Insets( 3, 3, 3, 3 ) );
            tariffComment.setText( data.getComment() );

            // Selects the combo entry whose id equals data's group id; if no entry matches, the
            // combo keeps whatever it had selected.
            for( int index = 0; index < tariffGroup.getItemCount(); index++ ) {
                if( tariffGroup.getItemAt( index ).getId() == data.getTariffGroupId() ) {
                    tariffGroup.setSelectedIndex( index );
                    break;
                }
            }
            // Loads the plan list with the current filters and preselects data's plan, also when
            // the group selection above did not change.
            setTariffList( data.getTariffPlanId(), showUsed, contractFilter );
        }

        /**
         * Fills the module list and wires every filter control to reload the plan list with data's
         * original plan id.
         */
        private JPanel getTariffFilterPanel() {
            tariffPlans.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );

            DefaultListModel<IdTitle> listData = new DefaultListModel<>();
            listData.addElement( new IdTitle( -1, "Любой модуль" ) );
            try {
                ContractTariffService contractTariffService = ContractCommonTariff.this.getContext().getWebService( ContractTariffService.class, 0 );
                // If this call fails, setModel is never reached and the list stays empty, which
                // setTariffList treats as module -1.
                listData.addAll( contractTariffService.contractTariffModuleList( data.getContractId() ) );
                this.modules.setModel( listData );
            } catch( Exception ex ) {
                ClientUtils.showErrorMessageDialog( ex );
            }

            this.modules.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
            this.modules.setSelectedIndex( 0 );

            // The initial check box states and module selection are set before the listeners below
            // are added, so they trigger no reload.
            this.contractFilter.setSelected( true );
            this.showUsed.setSelected( true );

            // Each reload passes data.getTariffPlanId(), not the current list selection, so
            // changing a filter selects again the plan the dialog opened with, if it is still
            // listed.
            ChangeListener changeListener = e -> this.setTariffList( data.getTariffPlanId(), showUsed, contractFilter );
            showUsed.addChangeListener( changeListener );
            contractFilter.addChangeListener( changeListener );
            modules.addListSelectionListener( e -> this.setTariffList( data.getTariffPlanId(), showUsed, contractFilter ) );
            // Only SELECTED events reload, skipping the DESELECTED event a combo sends for the
            // item it leaves.
            tariffGroup.addItemListener( e -> {
                if( e.getStateChange() == ItemEvent.SELECTED ) {
                    this.setTariffList( data.getTariffPlanId(), showUsed, contractFilter );
                }
            } );
            Dimension dimension = new Dimension( 200, 150 );
            JScrollPane modulesScrollPane = new JScrollPane( modules );
            modulesScrollPane.setMinimumSize( dimension );
            modulesScrollPane.setPreferredSize( dimension );

            JPanel panel = new JPanel( new GridBagLayout() );
            panel.add( new JLabel( "Фильтр тарифов по модулю" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
            panel.add( modulesScrollPane, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 3, 0, 0, 0 ), 0, 0 ) );
            panel.add( showUsed, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
            panel.add( contractFilter, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
            return panel;
        }

        private JPanel getTariffListPanel() {
            try {
                List<IdTitle> tariffGroups = new ArrayList<>();
                // Groups come from the contract-specific list and are turned into IdTitle by id
                // and title; on failure the error is shown and the combo stays empty.
                ContractCommonTariff.this.getContext().getWebService( ContractTariffService.class ).contractTariffGroupList( data.getContractId() ).forEach( g -> tariffGroups.add( new IdTitle(g
                        .getId(), g.getTitle() ) ) );
                tariffGroup.setData( tariffGroups );
            } catch( Exception ex ) {
                ClientUtils.showErrorMessageDialog( ex );
            }

            Dimension dimension = new Dimension( 500, 300 );
            JScrollPane tariffScrollPane = new JScrollPane( tariffPlans );
            tariffScrollPane.setMinimumSize( dimension );
            tariffScrollPane.setPreferredSize( dimension );

            JPanel panel = new JPanel( new GridBagLayout() );
            panel.add( new JLabel( "Тарифы:" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 0, 0, 0 ), 0, 0 ) );
            panel.add( tariffScrollPane, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 1, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets( 3, 0, 0, 0 ), 0, 0 ) );
            panel.add( new JLabel( "Группа тарифов:" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 0, 0, 0 ), 0, 0 ) );
            panel.add( tariffGroup, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 3, 0, 0, 0 ), 0, 0 ) );
            return panel;
        }

        /**
         * Asks the server for plans matching contract, module, group and the two flags; nothing
         * selected counts as module -1 or group 0.
         */
        private void setTariffList( int tariffPlanId, JCheckBox showUsed, JCheckBox useFilter ) {
            try {
                IdTitle idTitle = modules.getSelectedValue();
                int moduleId = idTitle == null ? -1 : idTitle.getId();
                int tariffGroupId = (tariffGroup.getSelectedItem() == null ? 0 : tariffGroup.getSelectedItem().getId());
                List<IdTitle> items = ContractCommonTariff.this.getContext().getWebService(ContractTariffService.class).contractTariffListByParam(ContractCommonTariff.this.getContext().getContractId(), tariffPlanId, moduleId, showUsed.isSelected(), useFilter.isSelected(), tariffGroupId);
                tariffPlans.setData(items);
                // Selects tariffPlanId again and scrolls to it if it is among the results;
                // otherwise the list has no selection and doApply will ask for a plan.
                for (IdTitle item: items) {
                    if (item.getId() == tariffPlanId) {
                        tariffPlans.setSelectedValue(item, true);
                        break;
                    }
                }
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }

        /**
         * Returns true only after a save succeeded; a missing plan or any exception shows a
         * message and returns false.
         */
        @Override
        public boolean doApply() throws Exception
        {
            try {
                IdTitle idTitle = tariffPlans.getSelectedValue();
                if( idTitle == null ) {
                    ClientUtils.showErrorMessageDialog( "Выберите тариф!" );
                    return false;
                }
                data.setTariffPlanId( idTitle.getId() );

                data.setTariffGroupId( tariffGroup.getSelectedItem().getId() );
                // Position is parsed from the text with 0 given as the fallback value.
                data.setPosition( Utils.parseInt( tariffPosition.getText(), 0 ) );
                data.setPeriod( periodPanel.getPeriod() );
                data.setComment( tariffComment.getText() );

                // The id returned by contractTariffUpdate is stored in data, which is how a new
                // record gets its positive id.
                data.setId( ContractCommonTariff.this.getContext().getWebService( ContractTariffService.class ).contractTariffUpdate( data ) );
                EventBus.publish( new UpdateContractTreeEvent( 0, ContractCommonTariff.this.getContext().getContractId() ) );
                // Afterwards the contract tree is notified and the outer panel reloads, so the
                // table shows the saved row.
                ContractCommonTariff.this.performAction( "refresh" );
                return true;
            } catch( Exception ex ) {
                ClientUtils.showErrorMessageDialog( ex );
            }
            return false;
        }
    }

    /**
     * Rows are ContractTariff objects; plan and group titles are resolved through directories
     * fetched once in the constructor.
     */
    class ContractCommonTariffTableModel extends BGTableModel<ContractTariff>
    {
        private Directory<TariffGroup> tariffGroupDirectory = null;
        private Directory<TariffPlan> tariffPlanDirectory = null;

        public ContractCommonTariffTableModel() {
            super( ContractCommonTariff.class.getName() );

            // If loading fails the error is shown and the directories left unloaded stay null (a
            // failure on plans also skips groups); getValue then shows placeholder text instead of
            // titles.
            try {
                tariffPlanDirectory = ContractCommonTariff.this.getContext().getDirectory( TariffPlan.class );
                tariffGroupDirectory = ContractCommonTariff.this.getContext().getDirectory( TariffGroup.class );
            } catch( BGException e ) {
                ClientUtils.showErrorMessageDialog( e );
            }
        }

        @Override
        protected void initColumns()
        {
            // The identifiers "title" and "tariffGroupId" are the ones getValue handles itself;
            // all other columns are read by the base class.
            this.addColumnId();
            this.addColumn( "ТП#ID", 0, 50, 50, "tariffPlanId", true, DecimalTableCellRenderer.INTEGER() );
            this.addColumn( "Поз.", 50, 50, 50, "position", true, DecimalTableCellRenderer.INTEGER() );
            this.addColumn( "Наименование", 100, 250, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            this.addColumn( "Группа тарифов", 100, 150, -1, "tariffGroupId", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            this.addColumn( "Период действия", 180, 180, 180, "period", true, HorizontalAlignmentTableCellRenderer.CENTER() );
            this.addColumn( "Комментарий", -1, -1, -1, "comment", true, HorizontalAlignmentTableCellRenderer.LEFT() );
        }

        @Override
        public Object getValue( ContractTariff contractTariff, int column ) throws BGException
        {
            String identifier = getIdentifier( column );
            if( "title".equals( identifier ) ) {
                // A plan missing from the directory, or no directory at all, shows "<ТАРИФ НЕ
                // НАЙДЕН>".
                TariffPlan tariffPlan = tariffPlanDirectory != null ? tariffPlanDirectory.get( contractTariff.getTariffPlanId() ) : null;
                return tariffPlan != null ? tariffPlan.getTitle() : "<ТАРИФ НЕ НАЙДЕН>";
            } else if( "tariffGroupId".equals( identifier ) ) {
                int tariffGroupId = contractTariff.getTariffGroupId();
                // -1 and 0 have fixed texts (default group and none); any other id shows its
                // directory title, or "#" and the id when unknown, so a missing group 42 shows
                // "#42".
                switch( tariffGroupId ) {
                    case -1 : return "По умолчанию";
                    case 0 : return "<не установлена>";
                    default :
                        TariffGroup tariffGroup = tariffGroupDirectory != null ? tariffGroupDirectory.get( tariffGroupId ) : null;
                        return tariffGroup == null ? "#" + tariffGroupId : tariffGroup.getTitle();
                }
            }
            return super.getValue( contractTariff, column );
        }
    }

}
