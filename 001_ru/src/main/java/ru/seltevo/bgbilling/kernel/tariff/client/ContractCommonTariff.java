/*
 * A Swing panel that lists a contract's tariffs in a table, shows the variables of the clicked
 * tariff below it, and displays the contract's default tariff group at the top. Actions registered
 * in initActions do the server work through ContractTariffService, and most of them end by running
 * "refresh", which reloads domainId, tariffGroupId, the group title and the table rows. The inner
 * ContractTariffDialog edits or creates one ContractTariff and saves it in doApply. The popup menu
 * copies, replaces or closes the selected tariff, and it trims the old tariff's period so that it
 * ends the day before the new one starts. domainId and tariffGroupId are shared between refresh
 * and the default-group dialog, so that dialog shows stale values until refresh has run.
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
 * Панель с отображением общих тарифов.
 */
public class ContractCommonTariff extends BGUPanel {

    /**
     * Domain of the current contract, set by refresh (0 when the contract is not found); the
     * default-group dialog shows only groups of domain 0 or of this domain.
     */
    private int domainId = 0;
    /**
     * Id of the contract's default tariff group as last loaded by refresh or chosen in the group
     * dialog; 0 means none, and the group dialog preselects the matching entry.
     */
    private int tariffGroupId = 0;

    /**
     * Built lazily on the first right click by getPopupMenu and reused afterwards.
     */
    private JPopupMenu popupMenu = null;
    /**
     * Read-only display of the default group's title, filled by refresh and by the group dialog's
     * OK button.
     */
    private JTextField tariffGroupTitle = new JTextField();
    private ContractCommonTariffTableModel tableModel = null;
    private TariffVariablePanel tariffVariablePanel = null;

    /**
     * Builds the table with its mouse handling, then stacks the group header, the table and the
     * variables panel vertically.
     */
    protected void jbInit() throws Exception {
        tableModel = new ContractCommonTariffTableModel();
        BGUTable table = new BGUTable(tableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // One click handler serves three gestures; a double click also passes through the
        // left-button branch first, so the variables are refreshed before the editor opens.
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (getPopupMenu() != null) {
                    // The menu appears only when the right-clicked row is already the selected
                    // one, because the menu actions work on the table selection, not on the row
                    // under the cursor.
                    if (SwingUtilities.isRightMouseButton(e) && table.getSelectedRow() == table.rowAtPoint(e.getPoint())) {
                        getPopupMenu().show(table, e.getX(), e.getY());
                    }
                }
                if (SwingUtilities.isLeftMouseButton(e)) {
                    ContractTariff contractTariff = (ContractTariff) tableModel.getSelectedRow();
                    // Id 0 is passed when nothing is selected, so the variables panel receives a
                    // value even for an empty selection.
                    tariffVariablePanel.showTariffVariables((contractTariff != null) ? contractTariff.getId() : 0);
                }
                if (e.getClickCount() == 2) {
                    performAction("edit");
                }
            }
        });

        // Created after the listener is attached; the listener reads the field only at click time,
        // when it is already set.
        tariffVariablePanel = new TariffVariablePanel();

        setLayout(new GridBagLayout());
        add(getTariffGroupPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0f, 0.0f, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        // Only the table row has a vertical weight of 1, so it takes all extra height while the
        // header and the variables panel keep their preferred heights.
        add(new JScrollPane(table), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0f, 1.0f, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        add(tariffVariablePanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0f, 0.0f, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
    }

    /**
     * Header row: a label, the bold disabled title field stretched horizontally, and an edit
     * button that runs the "editTariffGroup" action.
     */
    private JPanel getTariffGroupPanel() {
        Font font = tariffGroupTitle.getFont();
        Color bgColor = tariffGroupTitle.getBackground();
        // The field is disabled so the title cannot be typed into, and the background read
        // beforehand is set again right after.
        tariffGroupTitle.setEnabled(false);
        tariffGroupTitle.setBackground(bgColor);
        tariffGroupTitle.setHorizontalAlignment(JTextField.CENTER);
        tariffGroupTitle.setFont(new Font(font.getFamily(), Font.BOLD, font.getSize()));

        JButton button = new JButton(ClientUtils.getIcon("edit"));
        button.addActionListener(e -> performAction("editTariffGroup"));

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JLabel("Группа тарифов по умолчанию:"), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0f, 1.0f, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(tariffGroupTitle, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0f, 0.0f, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
        panel.add(button, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0f, 0.0f, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));

        return panel;
    }


    /**
     * The three items are added once; later calls return the same menu.
     */
    private JPopupMenu getPopupMenu() {
        if (popupMenu == null) {
            popupMenu = new JPopupMenu();
            popupMenu.add(getCopyMenuItem());
            popupMenu.add(getChangeMenuItem());
            popupMenu.add(getCloseMenuItem());
        }

        return popupMenu;
    }

    /**
     * Copies the selected tariff as a new tariff starting today. After a save it ends the old
     * tariff the day before and copies its variable values over to the new one.
     */
    private JMenuItem getCopyMenuItem() {
        return new JMenuItem("Скопировать тариф") {
            {
                addActionListener(e -> {
                    // Nothing happens without a selected row.
                    ContractTariff oldContractTariff = (ContractTariff) tableModel.getSelectedRow();
                    if (oldContractTariff == null) {
                        return;
                    }

                    // The copy keeps plan, group, position and comment, and gets an open period
                    // starting today; the id is not set, so the dialog saves it as a new record.
                    ContractTariff newContractTariff = ContractTariff.builder()
                            .setContractId(((ClientContext) getContext()).getContractId())
                            .setTariffPlanId(oldContractTariff.getTariffPlanId())
                            .setTariffGroupId(oldContractTariff.getTariffGroupId())
                            .setPosition(oldContractTariff.getPosition())
                            .setComment(oldContractTariff.getComment())
                            .setPeriod(new Period(LocalDate.now(), null))
                            .setTariffGroupId(oldContractTariff.getTariffGroupId())
                            .build();

                    ContractTariffDialog contractTariffDialog = new ContractTariffDialog("Редактор тарифа", newContractTariff);
                    contractTariffDialog.open();

                    // An id above zero shows that the dialog saved the tariff, since doApply
                    // stores the id returned by contractTariffUpdate into the edited bean; on
                    // cancel nothing further is done.
                    if (newContractTariff.getId() > 0) {
                        ContractTariffService contractTariffService = (ContractTariffService) ((ClientContext) getContext()).getWebService(ContractTariffService.class, 0);
                        Period newPeriod = newContractTariff.getPeriod();
                        if (newPeriod != null) {
                            LocalDate fromDate = newPeriod.getLocalDateFrom();
                            Period oldPeriod = oldContractTariff.getPeriod();
                            // The old tariff is cut only when the new one has a start date and the
                            // old one has no start or starts earlier. Example: the old tariff
                            // started ten days ago and the copy starts today, so the old one now
                            // ends yesterday. An old tariff starting tomorrow is left unchanged.
                            if (fromDate != null && (oldPeriod.getLocalDateFrom() == null || oldPeriod.getLocalDateFrom().isBefore(fromDate))) {
                                oldPeriod.setLocalDateTo(fromDate.minusDays(1));
                                try {
                                    contractTariffService.contractTariffUpdate(oldContractTariff);
                                    performAction("refresh");
                                } catch (BGException ex) {
                                    ClientUtils.showErrorMessageDialog(ex);
                                }
                            }
                        }

                        try {
                            // Only variables with a non-null value are moved to the new tariff id
                            // and saved; the first service error leaves the loop and shows a
                            // message, and variables already saved stay saved.
                            List<ContractTariffVar> tariffVars = contractTariffService.contractTariffVars(oldContractTariff.getId());
                            for (ContractTariffVar contractTariffVar : tariffVars.stream().filter(a -> a.getValue() != null).toList()) {
                                contractTariffVar.setContractTarifffId(newContractTariff.getId());
                                contractTariffService.contractTariffVarUpdate(contractTariffVar);
                            }
                        } catch (BGException ex) {
                            ClientUtils.showErrorMessageDialog(ex);
                        }
                    }
                });
            }
        };
    }

    /**
     * Replaces the selected tariff with a new one that the user picks in the dialog. The old
     * tariff is ended the day before the new one starts; no variables are copied.
     */
    private JMenuItem getChangeMenuItem() {
        return new JMenuItem("Сменить тариф") {
            {
                addActionListener(e -> {
                    ContractTariff oldContractTariff = (ContractTariff) tableModel.getSelectedRow();
                    if (oldContractTariff != null) {
                        // Unlike the copy, no plan is preset and the comment is empty, so the user
                        // has to choose a plan in the dialog. The old tariff's id is recorded as
                        // the one being replaced.
                        ContractTariff newContractTariff = ContractTariff.builder()
                                .setContractId(((ClientContext) getContext()).getContractId())
                                .setPosition(oldContractTariff.getPosition())
                                .setComment("")
                                .setPeriod(new Period(LocalDate.now(), null))
                                .setReplacedFromContractTariffId(oldContractTariff.getId())
                                .setTariffGroupId(oldContractTariff.getTariffGroupId())
                                .build();

                        ContractTariffDialog contractTariffDialog = new ContractTariffDialog("Редактор тарифа", newContractTariff);
                        contractTariffDialog.getDialog().setVisible(true);

                        if (newContractTariff.getId() > 0) {
                            Period newPeriod = newContractTariff.getPeriod();
                            if (newPeriod != null) {
                                LocalDate fromDate = newPeriod.getLocalDateFrom();
                                Period oldPeriod = oldContractTariff.getPeriod();
                                // Same trimming rule as in the copy action: the old tariff ends
                                // the day before the new start, but only when the new start is
                                // later than the old start or the old one has no start.
                                if (fromDate != null && (oldPeriod.getLocalDateFrom() == null || oldPeriod.getLocalDateFrom().isBefore(fromDate))) {
                                    oldPeriod.setLocalDateTo(fromDate.minusDays(1));
                                    try {
                                        ((ContractTariffService) ((ClientContext) getContext()).getWebService(ContractTariffService.class)).contractTariffUpdate(oldContractTariff);
                                        performAction("refresh");
                                    } catch (BGException ex) {
                                        ClientUtils.showErrorMessageDialog(ex);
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
     * Sets today as the end date of the selected tariff and saves it.
     */
    private JMenuItem getCloseMenuItem() {
        return new JMenuItem("Закрыть тариф (сегодня)") {
            {
                addActionListener(e -> {
                    ContractTariff contractTariff = (ContractTariff) tableModel.getSelectedRow();
                    if (contractTariff != null) {
                        Period period = contractTariff.getPeriod();
                        if (period != null) {
                            LocalDate now = LocalDate.now();
                            // A start date later than today is rejected with an error message
                            // instead of saving an end that comes before the start; a start equal
                            // to today is allowed, giving a one-day period.
                            if (period.getLocalDateFrom() != null && period.getLocalDateFrom().compareTo(now) >= 1) {
                                ClientUtils.showErrorMessageDialog("Окончание тарифа раньше начала!");
                            } else {
                                period.setLocalDateTo(now);
                                try {
                                    ((ContractTariffService) ((ClientContext) getContext()).getWebService(ContractTariffService.class)).contractTariffUpdate(contractTariff);
                                    performAction("refresh");
                                } catch (BGException ex) {
                                    ClientUtils.showErrorMessageDialog(ex);
                                }
                            }
                        }
                    }
                });
            }
        };
    }

    /**
     * Registers the actions that the menu items, the header button and the table call by name
     * through performAction.
     */
    protected void initActions() {
        new DefaultAction(this, "refresh", "Обновить", ClientUtils.getIcon("refresh")) {
            @Override
            public void actionPerformedImpl(ActionEvent actionEvent) throws Exception {
                try {
                    int contractId = ((ClientContext) getContext()).getContractId();
                    Contract contract = ((ContractService) ((ClientContext) getContext()).getWebService(ContractService.class)).contractGet(contractId);
                    // The domain falls back to 0 when the contract is not returned, which limits
                    // the group dialog to groups of domain 0.
                    domainId = contract != null ? contract.getDomainId() : 0;

                    // Reset before loading, so a contract without a group, or with a group missing
                    // from the directory, shows the placeholder title and id 0.
                    tariffGroupId = 0;
                    String title = "<не установлена>";
                    ContractTariffGroup contractTariffGroup = ((ContractTariffService) ((ClientContext) getContext()).getWebService(ContractTariffService.class)).contractTariffGroupGet(contractId);
                    if (contractTariffGroup != null) {
                        TariffGroup tariffGroup = ((ClientContext) getContext()).getDirectory(TariffGroup.class).get(contractTariffGroup.getTariffGroupId());
                        if (tariffGroup != null) {
                            title = tariffGroup.getTitle();
                            tariffGroupId = contractTariffGroup.getTariffGroupId();
                        }
                    }
                    tariffGroupTitle.setText(title);

                    // The table rows are replaced with the contract's tariff list; any service
                    // error skips the rest of the reload and is shown in a dialog.
                    tableModel.setData(((ContractTariffService) ((ClientContext) getContext()).getWebService(ContractTariffService.class)).contractTariffList(contractId, null, 0, 0));
                } catch (BGException ex) {
                    ClientUtils.showErrorMessageDialog(ex);
                }
            }
        };
        new DefaultAction(this, "new", "Новый тариф") {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                // A new tariff gets group id -1, which the table shows as the default group, and
                // an open period starting today.
                ContractTariff contractTariff = ContractTariff.builder()
                        .setContractId(((ClientContext) getContext()).getContractId())
                        .setTariffGroupId(-1)
                        .setPeriod(new Period(LocalDate.now(), null))
                        .build();
                new ContractTariffDialog("Редактор тарифа", contractTariff).getDialog().setVisible(true);
            }
        };
        new DefaultAction(this, "edit", "Редактировать тариф") {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                // Opens the editor on the row object itself, so the dialog's apply writes straight
                // into the bean shown in the table.
                ContractTariff contractTariff = (ContractTariff) tableModel.getSelectedRow();
                if (contractTariff != null) {
                    new ContractTariffDialog("Редактор тарифа", contractTariff).getDialog().setVisible(true);
                }
            }
        };
        new DefaultAction(this, "editTariffGroup", "Редактировать группу тарифов") {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                getContractTariffGroupDialog().setVisible(true);
            }
        };
        new DefaultAction(this, "delete", "Удалить тариф") {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                // After a confirmed delete the variables panel is cleared and refiltered, and the
                // contract tree is told to update.
                ContractTariff contractTariff = (ContractTariff) tableModel.getSelectedRow();
                if (contractTariff != null) {

                    if (ClientUtils.confirm("Удалить тариф?", "Удаление")) {
                        try {
                            ((ContractTariffService) ((ClientContext) getContext()).getWebService(ContractTariffService.class)).contractTariffDelete(contractTariff.getId());
                            tariffVariablePanel.clearContractTariffVars();
                            tariffVariablePanel.doFilterTariffVariables();
                            EventBus.publish(new UpdateContractTreeEvent(0, ((ClientContext) getContext()).getContractId()));
                        } catch (BGException ex) {
                            ClientUtils.showErrorMessageDialog(ex);
                        }
                    }

                    // Runs whether or not the user confirmed, so the table is reloaded even after
                    // a cancel.
                    performAction("refresh");
                }
            }
        };
    }

    /**
     * Editor for one ContractTariff: lists of modules and tariff plans, a tariff group choice,
     * position, period and comment. doApply writes them back and saves.
     */
    class ContractTariffDialog extends BGEditorDialog<ContractTariff> {
        private JTextArea tariffComment = new JTextArea(7, 20);
        private JTextField tariffPosition = new JTextField(10);
        /**
         * Both filter checkboxes start checked in getTariffFilterPanel; their states are sent to
         * the service by setTariffList.
         */
        private JCheckBox showUsed = new JCheckBox("только используемые");
        private JCheckBox contractFilter = new JCheckBox("фильтр по договору");
        private BGUList<IdTitle> modules = new BGUList<>();
        private BGUList<IdTitle> tariffPlans = new BGUList<>();
        private BGUComboBox<IdTitle> tariffGroup = new BGUComboBox<>();
        private BGControlPanelPeriodNoB periodPanel = new BGControlPanelPeriodNoB();

        public ContractTariffDialog(String title, ContractTariff data) {
            super(title, data);
        }

        /**
         * The order matters: the two sub-panel builders fill the module list and the group combo
         * before the loop below selects the group, and before setTariffList loads the plans.
         */
        public void doDialogPanel() {
            int gridy = 0;
            JPanel tariffParamPanel = new JPanel(new GridBagLayout());
            tariffParamPanel.add(new JLabel("Позиция:"), new GridBagConstraints(0, gridy++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            tariffParamPanel.add(tariffPosition, new GridBagConstraints(0, gridy++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 0, 0, 0), 0, 0));
            tariffParamPanel.add(new JLabel("Период:"), new GridBagConstraints(0, gridy++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
            tariffParamPanel.add(periodPanel, new GridBagConstraints(0, gridy++, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 0, 0, 0), 0, 0));
            tariffParamPanel.add(new JLabel("Комментарий:"), new GridBagConstraints(0, gridy++, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
            tariffParamPanel.add(new JScrollPane(tariffComment), new GridBagConstraints(0, gridy++, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));

            int gridx = 0;
            JPanel tariffPanel = new JPanel(new GridBagLayout());
            tariffPanel.add(getTariffFilterPanel(), new GridBagConstraints(gridx++, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
            tariffPanel.add(getTariffListPanel(), new GridBagConstraints(gridx++, 0, 1, 1, 0.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
            tariffPanel.add(tariffParamPanel, new GridBagConstraints(gridx++, 0, 1, 1, 0.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));

            panel.add(tariffPanel, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

            tariffPosition.setHorizontalAlignment(SwingConstants.CENTER);
            tariffPosition.setText(String.valueOf(data.getPosition()));
            periodPanel.setPeriod(data.getPeriod());
            tariffComment.setWrapStyleWord(true);
            tariffComment.setLineWrap(true);
            tariffComment.setMargin(new Insets(3, 3, 3, 3));
            tariffComment.setText(data.getComment());

            // Selects the combo entry whose id equals the tariff's group id; when there is no
            // match, the combo keeps the selection it already has.
            for (int i = 0; i < tariffGroup.getItemCount(); i++) {
                if (tariffGroup.getItemAt(i).getId() == data.getTariffGroupId()) {
                    tariffGroup.setSelectedIndex(i);
                    break;
                }
            }

            setTariffList(data.getTariffPlanId(), showUsed, contractFilter);
        }

        /**
         * Fills the module list with an "any module" entry of id -1 followed by the contract's
         * modules, then wires every filter control to reload the plan list.
         */
        private JPanel getTariffFilterPanel() {
            tariffPlans.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            DefaultListModel<IdTitle> listData = new DefaultListModel<>();
            listData.addElement(new IdTitle(-1, "Любой модуль"));
            try {
                ContractTariffService contractTariffService = ((ContractTariffService) ((ClientContext) getContext()).getWebService(ContractTariffService.class, 0));
                listData.addAll(contractTariffService.contractTariffModuleList(data.getContractId()));
                modules.setModel(listData);
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
            modules.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // The first selection and the checkbox states are set before any listener is attached,
            // so building the panel does not trigger extra service calls.
            modules.setSelectedIndex(0);
            contractFilter.setSelected(true);
            showUsed.setSelected(true);

            // Each reload passes the tariff's stored plan id, not the current list selection, so
            // after a filter change the saved plan is selected again if it is still in the list.
            ChangeListener changeListener = e -> setTariffList(data.getTariffPlanId(), showUsed, contractFilter);
            showUsed.addChangeListener(changeListener);
            contractFilter.addChangeListener(changeListener);
            modules.addListSelectionListener(e -> setTariffList(data.getTariffPlanId(), showUsed, contractFilter));
            // Only the SELECTED half of a combo change reloads the list; the DESELECTED event that
            // comes with it is ignored, so each change causes one service call.
            tariffGroup.addItemListener(e -> {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    setTariffList(data.getTariffPlanId(), showUsed, contractFilter);
                }
            });

            Dimension dimension = new Dimension(200, 150);
            JScrollPane modulesScrollPane = new JScrollPane(modules);
            modulesScrollPane.setMinimumSize(dimension);
            modulesScrollPane.setPreferredSize(dimension);

            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(new JLabel("Фильтр тарифов по модулю"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(modulesScrollPane, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));
            panel.add(showUsed, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(contractFilter, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

            return panel;
        }

        /**
         * Loads the contract's tariff groups into the combo and lays out the plan list above the
         * group choice.
         */
        private JPanel getTariffListPanel() {
            try {
                List<IdTitle> tariffGroups = new ArrayList<>();
                ((ContractTariffService) ((ClientContext) getContext()).getWebService(ContractTariffService.class)).contractTariffGroupList(data.getContractId()).forEach(g -> tariffGroups.add(new IdTitle(g.getId(), g.getTitle())));
                tariffGroup.setData(tariffGroups);
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }

            Dimension dimension = new Dimension(500, 300);
            JScrollPane tariffScrollPane = new JScrollPane(tariffPlans);
            tariffScrollPane.setMinimumSize(dimension);
            tariffScrollPane.setPreferredSize(dimension);

            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(new JLabel("Тарифы:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
            panel.add(tariffScrollPane, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));
            panel.add(new JLabel("Группа тарифов:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));
            panel.add(tariffGroup, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));

            return panel;
        }

        /**
         * Asks the service for the plans that match the chosen module, group and both checkboxes,
         * shows them, and selects the entry with the given plan id if present.
         */
        private void setTariffList(int tariffPlanId, JCheckBox showUsed, JCheckBox useFilter) {
            try {
                IdTitle idTitle = modules.getSelectedValue();
                // No module selection maps to -1, the same id as the "any module" entry, and no
                // group selection maps to 0.
                int moduleId = idTitle == null ? -1 : idTitle.getId();
                int tariffGroupId = tariffGroup.getSelectedItem() == null ? 0 : ((IdTitle) tariffGroup.getSelectedItem()).getId();
                List<IdTitle> items = ((ContractTariffService) ((ClientContext) getContext()).getWebService(ContractTariffService.class)).contractTariffListByParam(((ClientContext) getContext()).getContractId(), tariffPlanId, moduleId, showUsed.isSelected(), useFilter.isSelected(), tariffGroupId);
                tariffPlans.setData(items);
                for (IdTitle item : items) {
                    if (item.getId() == tariffPlanId) {
                        tariffPlans.setSelectedValue(item, true);
                        break;
                    }
                }
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }

        @Override
        public boolean doApply() throws Exception {
            try {
                IdTitle idTitle = tariffPlans.getSelectedValue();
                if (idTitle == null) {
                    ClientUtils.showErrorMessageDialog("Выберите тариф!");
                    return false;
                }

                data.setTariffPlanId(idTitle.getId());
                data.setTariffGroupId(((IdTitle) tariffGroup.getSelectedItem()).getId());
                // The position text goes through Utils.parseInt with 0 as the fallback argument.
                data.setPosition(Utils.parseInt(tariffPosition.getText(), 0));
                data.setPeriod(periodPanel.getPeriod());
                data.setComment(tariffComment.getText());

                data.setId(((ContractTariffService) ((ClientContext) getContext()).getWebService(ContractTariffService.class)).contractTariffUpdate(data));

                // After a save the contract tree is notified and the panel's table reloaded; any
                // error shows a message and returns false.
                EventBus.publish(new UpdateContractTreeEvent(0, ((ClientContext) getContext()).getContractId()));
                performAction("refresh");
                return true;
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
                return false;
            }
        }
    }

    /**
     * Table model for the contract's tariffs; the plan title and group columns are resolved
     * through client directories loaded once when the model is built.
     */
    class ContractCommonTariffTableModel extends BGTableModel<ContractTariff> {

        private Directory<TariffGroup> tariffGroupDirectory = null;
        private Directory<TariffPlan> tariffPlanDirectory = null;

        public ContractCommonTariffTableModel() {
            // The model is keyed by the panel's class name.
            super(ContractCommonTariff.class.getName());

            try {
                tariffPlanDirectory = ((ClientContext) getContext()).getDirectory(TariffPlan.class);
                tariffGroupDirectory = ((ClientContext) getContext()).getDirectory(TariffGroup.class);
            } catch (BGException e) {
                ClientUtils.showErrorMessageDialog(e);
            }
        }

        @Override
        protected void initColumns() {
            // Only the "title" and "tariffGroupId" columns are computed in getValue; the others
            // are read by the base model under their identifiers.
            addColumnId();
            addColumn("ТП#ID", 0, 50, 50, "tariffPlanId", true, DecimalTableCellRenderer.INTEGER());
            addColumn("Поз.", 50, 50, 50, "position", true, DecimalTableCellRenderer.INTEGER());
            addColumn("Наименование", 100, 250, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Группа тарифов", 100, 150, -1, "tariffGroupId", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Период действия", 180, 180, 180, "period", true, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Комментарий", -1, -1, -1, "comment", true, HorizontalAlignmentTableCellRenderer.LEFT());
        }

        @Override
        public Object getValue(ContractTariff row, int col) throws BGException {
            String identifier = getIdentifier(col);
            if ("title".equals(identifier)) {
                TariffPlan tariffPlan = tariffPlanDirectory != null ? tariffPlanDirectory.get(row.getTariffPlanId()) : null;
                // A plan that is missing from the directory, or a directory that is null, shows
                // the "not found" text instead of an empty cell.
                return (tariffPlan != null) ? tariffPlan.getTitle() : "<ТАРИФ НЕ НАЙДЕН>";
            } else if ("tariffGroupId".equals(identifier)) {
                // -1 is the marker set for new tariffs, 0 means no group, and any other id is
                // looked up; an unknown id such as 7 is shown as "#7".
                switch (row.getTariffGroupId()) {
                    case -1:
                        return "По умолчанию";
                    case 0:
                        return "<не установлена>";
                    default:
                        TariffGroup tariffGroup = tariffGroupDirectory != null ? tariffGroupDirectory.get(row.getTariffGroupId()) : null;
                        return tariffGroup == null ? "#" + row.getTariffGroupId() : tariffGroup.getTitle();
                }
            }
            return super.getValue(row, col);
        }
    }

    /**
     * Builds a new modal choice of the default tariff group on each call, with a "none" entry of
     * id 0 and the groups visible in the contract's domain. OK saves the choice and updates the
     * header.
     */
    private JDialog getContractTariffGroupDialog() {
        BGUList<IdTitle> tariffGroups = new BGUList<>();
        tariffGroups.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        try {
            List<IdTitle> listData = new ArrayList<>();

            IdTitle def = new IdTitle(0, "<не установлена>");
            listData.add(def);

            ((TariffService) ((ClientContext) getContext()).getWebService(TariffService.class, 0)).tariffGroupList().stream()
                    .filter(t -> t.getDomainId() == 0 || t.getDomainId() == domainId)
                    .forEach(g -> listData.add(g.toIdTitle()));
            tariffGroups.setData(listData);

            // Preselects the current default group; with tariffGroupId 0 this is the "none" entry
            // added first.
            for (IdTitle idTitle : listData) {
                if (idTitle.getId() == tariffGroupId) {
                    tariffGroups.setSelectedValue(idTitle, true);
                    break;
                }
            }
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }

        JScrollPane scrollPane = new JScrollPane(tariffGroups);
        scrollPane.setMinimumSize(new Dimension(500, 250));
        scrollPane.setPreferredSize(new Dimension(500, 250));

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(scrollPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.EAST, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));

        BGOptionPane optionPane = new BGOptionPane(panel, "Выбор группы тарифов по умолчанию");
        JDialog dialog = optionPane.getDialog();
        ((JButton) optionPane.getOptions()[0]).addActionListener(e -> {
            try {
                IdTitle idTitle = tariffGroups.getSelectedValue();
                if (idTitle == null) {
                    ClientUtils.showErrorMessageDialog("Выберите \"Группу тарифов\"!");
                } else {
                    ((ContractTariffService) ((ClientContext) getContext()).getWebService(ContractTariffService.class)).contractTariffGroupSet(((ClientContext) getContext()).getContractId(), idTitle.getId());

                    // The shared id and the title are updated locally after the server call,
                    // without a full refresh; choosing the "none" entry stores 0 and shows the
                    // same placeholder text that refresh uses.
                    tariffGroupId = idTitle.getId();
                    tariffGroupTitle.setText(idTitle.getTitle());

                    dialog.setVisible(false);
                    dialog.dispose();
                }
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        });

        return dialog;
    }
}
