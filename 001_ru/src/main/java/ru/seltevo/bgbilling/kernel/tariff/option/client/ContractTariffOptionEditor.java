/*
 * Shows a contract's tariff options in a Swing panel with two tabs, current and history, and lets
 * an operator activate, reactivate, deactivate and delete them through TariffOptionService. The
 * refresh action fills both table models for the same instant. The reactivate, deactivate and
 * delete actions call the service for the context's contract and then run refresh, so the tables
 * show the server's state again. Activation goes through the nested TariffOptionEditor dialog. It
 * lists the available options, reloads the activation modes when the option changes, and passes
 * its mode combo, period controls and the shared standartActivation flag to a plugin-controls
 * panel that can replace or veto the standard activation call.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.client;

import seltevo.billing.module.common.BGControlPanelPluginControls;
import seltevo.billing.module.common.BGTextArea;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGDialogToolBar;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOptionData;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOptionActivateMode;
import ru.seltevo.bgbilling.kernel.tariff.option.common.service.TariffOptionService;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.Period;

/**
 * Two models of the same type back this panel: model feeds the table on the current tab,
 * historyModel the one on the history tab, and the remove action picks between them by the
 * selected tab index.
 */
public class ContractTariffOptionEditor extends BGUPanel {

    private ContractTariffOptionTableModel model = new ContractTariffOptionTableModel();
    /**
     * Filled with the history list on each refresh, shown in the second tab.
     */
    private ContractTariffOptionTableModel historyModel = new ContractTariffOptionTableModel();
    /**
     * Tab order matters: index 0 is the current table, and remove treats any other index as
     * history.
     */
    private JTabbedPane pane;
    /**
     * Shared by every dialog opened from this panel and handed to the plugin controls; doApply
     * calls the standard activation only while it is true, and nothing in this class sets it back
     * to true once changed.
     */
    private AtomicBoolean standartActivation = new AtomicBoolean(true);
    /**
     * Filled lazily by getTariffOptionService.
     */
    private TariffOptionService tariffOptionService = null;
    /**
     * Read-only display model for ContractTariffOption rows; the columns bind to bean properties
     * by the names given in initColumns.
     */
    class ContractTariffOptionTableModel extends BGTableModel<ContractTariffOption> {

        public ContractTariffOptionTableModel() {
            super(ContractTariffOptionTableModel.class.getName());
        }

        @Override
        protected void initColumns() {
            final int defaultViewIndex = -1;
            final int modelIndex = -1;


            addColumn("Название", String.class, defaultViewIndex, 150, modelIndex, "optionTitle", false)
                .setTableCellRenderer(HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Комментарий", String.class, defaultViewIndex, 150, modelIndex, "optionComment", false)
                .setTableCellRenderer(HorizontalAlignmentTableCellRenderer.LEFT());
            // Activation and end times use the date-time renderer; an option whose timeTo is empty
            // is what deactivate treats as still active.
            addColumn("Время активации", 150, 150, 200, "timeFrom", false)
                    .setTableCellRenderer(DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS());
            addColumn("Время окончания", 150, 150, 200, "timeTo", false)
                    .setTableCellRenderer(DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS());
            addColumn("Стоимость активации", 180, 180, 180, "summa", true)
                    .setTableCellRenderer(DecimalTableCellRenderer.DEFAULT());
        }
    }

    /**
     * Build errors are shown in a dialog instead of thrown, so the panel is still constructed even
     * if its layout failed part way.
     */
    public ContractTariffOptionEditor() {
        try {
            build();
        } catch (Exception e) {
            ClientUtils.showErrorMessageDialog(e);
        }
    }

    /**
     * Puts the toolbar, filled from this panel by buildToolBar, above a two-tab pane holding the
     * current and history tables.
     */
    protected void jbInit() throws Exception {
        BGUTable table = new BGUTable(model);
        // Single selection, because the actions act on the one row returned by getSelectedRow.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        BGDialogToolBar toolBar = new BGDialogToolBar();
        BGSwingUtilites.buildToolBar(toolBar, this);

        toolBar.compact();

        final JPanel panel = new JPanel( new GridBagLayout() );
        panel.add( new JScrollPane(table), new GridBagConstraints(0, 0, 1, 1, 1.0d, 1.0d
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0 ));
        
        pane = new JTabbedPane();
        pane.add(panel, "Текущие");
        // The history table keeps the default selection mode; remove reads
        // historyModel.getSelectedRow when this tab is selected.
        pane.add(BGSwingUtilites.wrapEmptyBorder(new JScrollPane( new BGUTable(historyModel))), "История");

        final JPanel productPanel = new JPanel(new BorderLayout());
        productPanel.add(toolBar, BorderLayout.NORTH);
        productPanel.add(pane, BorderLayout.CENTER);

        this.setLayout( new BorderLayout());
        this.add( productPanel, BorderLayout.CENTER);
    }

    /**
     * Every service call in this panel and its dialog uses this contract id from the panel
     * context.
     */
    public int getContractId() {
        return getContext().getContractId();
    }

    /**
     * Fetched from the context on first use and cached in the field for later calls.
     */
    private TariffOptionService getTariffOptionService() {
        if (tariffOptionService == null) {
            tariffOptionService = getContext().getPort(TariffOptionService.class);
        }
        return tariffOptionService;
    }

    AbstractBGUPanel.DefaultAction refresh = new AbstractBGUPanel.DefaultAction(this, "refresh", "Обновить", ClientUtils.getIcon("refresh")) {
        @Override
        public void actionPerformedImpl(ActionEvent event) throws Exception {
            // One Date for both calls, so the current list and the history are taken for the same
            // moment.
            Date date = new Date();
            try {
                model.setData(getTariffOptionService().contractTariffOptionList(getContractId(), date));
                historyModel.setData(getTariffOptionService().contractTariffOptionHistory(getContractId(), date, false));
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }
    };

    AbstractBGUPanel.DefaultAction activate = new AbstractBGUPanel.DefaultAction(this, "activate", "Активировать тарифную опцию",
            ClientUtils.getIcon("fugue/present--plus")) {

        @Override
        public void actionPerformedImpl(ActionEvent e) throws Exception {
            // Null data means a new activation; the dialog's doApply runs refresh itself after a
            // successful apply.
            new TariffOptionEditor("Активировать тарифную опцию", null).getDialog().setVisible(true);
        }
    };

    AbstractBGUPanel.DefaultAction reactivate = new AbstractBGUPanel.DefaultAction(this, "reactivate", "Реактивировать тарифную опцию",
            ClientUtils.getIcon("fugue/present--arrow")) {
        @Override
        public void actionPerformedImpl(ActionEvent e) throws Exception {

            // Always read from the current table, even when the history tab is showing.
            ContractTariffOption option = model.getSelectedRow();

            if(option == null) {
                ClientUtils.showErrorMessageDialog("Выберите опцию!");
                return;
            }

            // only options that were deactivated can be reactivated
            if(option.getTimeTo() == null || option.getDeactivatedTime() == null) {
                // Returns with no message, so the button silently does nothing on an option that
                // was never deactivated.
                return;
            }

            if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Вы действительно хотите реактивировать опцию?", "Реактивация", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                try {
                    getTariffOptionService().contractTariffOptionReactivate(getContractId(), option.getId());

                    // Re-reads both lists so the reactivated option is shown as the server now has
                    // it.
                    performAction("refresh");
                } catch (BGException ex) {
                    ClientUtils.showErrorMessageDialog(ex);
                }
            }
        }
    };

    AbstractBGUPanel.DefaultAction deactivate = new AbstractBGUPanel.DefaultAction(this, "deactivate", "Деактивировать тарифную опцию",
            ClientUtils.getIcon("fugue/present--minus")) {
        @Override
        public void actionPerformedImpl(ActionEvent e) throws Exception {
            ContractTariffOption option = null;
            // Like reactivate, this reads only the current table's selection.
            option = ContractTariffOptionEditor.this.model.getSelectedRow();

            if(option == null) {
                ClientUtils.showErrorMessageDialog("Выберите опцию!");
                return;
            }

            // an option with an end time is already deactivated
            if(option.getTimeTo() != null) {
                // Silent return, with no message for an option that already has an end time.
                return;
            }
            if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Вы действительно хотите деактивировать опцию?", "Деактивация", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                try {
                    getTariffOptionService().contractTariffOptionDeactivate(getContractId(), option.getId());

                    performAction("refresh");
                } catch (BGException ex) {
                    ClientUtils.showErrorMessageDialog(ex);
                }
            }

        }
    };

    AbstractBGUPanel.DefaultAction remove = new AbstractBGUPanel.DefaultAction(this, "option.delete", "Удалить тарифную опцию",
            ClientUtils.getIcon("item_delete")) {

        @Override
        public void actionPerformedImpl(ActionEvent event) throws Exception {

            ContractTariffOption option = null;

            // Index 0 is the current tab; with history selected, the row to delete comes from
            // historyModel.
            if(pane.getSelectedIndex() == 0) {
                option = ContractTariffOptionEditor.this.model.getSelectedRow();
            } else {
                option = ContractTariffOptionEditor.this.historyModel.getSelectedRow();
            }

            if(option == null) {
                JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Выберите опцию!", "Ошибка", JOptionPane.ERROR_MESSAGE);
                return;
            }

            if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Вы действительно хотите удалить опцию?", "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                try {
                    // A successful delete is followed by refresh so that both tabs drop or update
                    // the row.
                    getTariffOptionService().contractTariffOptionDelete(getContractId(), option.getId(), false);
                    performAction("refresh");
                } catch (BGException ex) {
                    ClientUtils.showErrorMessageDialog(ex);
                }
            }
        }
    };

    /**
     * Dialog for choosing an option, an activation mode, a period source and a comment; doApply
     * sends the activation or leaves it to the plugin controls.
     */
    class TariffOptionEditor extends BGEditorDialog<TariffOption> {

        /**
         * Stays null if the plugin controls failed to build; every use below checks for null, so
         * the dialog works without it.
         */
        private BGControlPanelPluginControls extensionPanel;
        private BGUComboBox<TariffOption> optionComboBox = new BGUComboBox<TariffOption>();
        private BGUComboBox<TariffOptionActivateMode> modeComboBox = new BGUComboBox<TariffOptionActivateMode>();
        /**
         * The auto/manual pair decides whether doApply sends a period: auto sends null, manual
         * sends period.getPeriod().
         */
        private JRadioButton autoMode = new JRadioButton("автоматически (задан в режиме активации)");
        private JRadioButton manualMode = new JRadioButton("пользовательский");
        /**
         * Disabled unless manual is selected.
         */
        private BGControlPanelPeriodNoB period = new BGControlPanelPeriodNoB();
        private ButtonGroup buttonGroup = new ButtonGroup();
        private BGTextArea comment = new BGTextArea(3, 40);

        public TariffOptionEditor(String title, TariffOption data) {
            super(title, data);
        }

        @Override
        public void doDialogPanel() {

            // Shared by both radio buttons; it reads the group's selected action command, so the
            // period panel is enabled only for "manual".
            ActionListener actioner = (ActionEvent e) -> {
                period.setEnabled("manual".equals(buttonGroup.getSelection().getActionCommand()));
            };

            autoMode.setActionCommand("auto");
            // Auto starts selected, which matches period being disabled below.
            autoMode.setSelected(true);
            autoMode.addActionListener(actioner);
            buttonGroup.add(autoMode);

            manualMode.setActionCommand("manual");
            manualMode.addActionListener(actioner);
            buttonGroup.add(manualMode);

            period.setEnabled(false);

            Dimension prefDim = new Dimension(500, 250);


            // Every row uses GridBagConstraints.RELATIVE for y in column 0, so the components
            // stack top to bottom in the order they are added.
            panel.add(new JLabel("Опция:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1
                    , 0.0D, 0.0D
                    , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
            panel.add(optionComboBox, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1
                    , 1.0D, 0.0D
                    , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));

            panel.add(new JLabel("Режим активации:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1
                    , 0.0D, 0.0D
                    , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 0, 0), 0, 0));
            panel.add(modeComboBox, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1
                    , 1.0D, 0.0D
                    , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));

            panel.add(new JLabel("Период:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1
                    , 0.0D, 0.0D
                    , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(10, 5, 0, 0), 0, 0));
            panel.add(autoMode, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1
                    , 1.0D, 0.0D
                    , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));
            panel.add(manualMode, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1
                    , 1.0D, 0.0D
                    , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));
            panel.add(period, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1
                    , 1.0D, 0.0D
                    , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));

            panel.add(new JLabel("Комментарий:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1
                    , 0.0D, 0.0D
                    , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
            panel.add(BGSwingUtilites.wrapScrollPane(comment, 500, 60), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1
                    , 1.0D, 0.0D
                    , GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 0, 0, 0), 0, 0));


            try {
                // The plugin controls receive the mode combo, the contract id, the shared
                // activation flag and AtomicReferences to the button group and period panel, in
                // that order.
                extensionPanel = new BGControlPanelPluginControls(
                        ContractTariffOptionEditor.class.getName(),
                        panel,
                        new Object[]{
                                modeComboBox, ContractTariffOptionEditor.this.getContractId(),
                                standartActivation,
                                new AtomicReference<>(buttonGroup),
                                new AtomicReference<>(period)
                        });
                panel.add(extensionPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1
                        , 0.0D, 0.0D
                        , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));
            } catch (Exception e) {
                ClientUtils.showErrorMessageDialog(e);
            }

            try {
                List<TariffOption> list = getTariffOptionService().tariffOptionListAvailable(ContractTariffOptionEditor.this.getContractId(), null, null, false, false);
                // Reorders the service list: enabled options first, then a separator item, then
                // disabled ones; for example [A on, B off, C on] becomes [A, C, -----, B].
                List<TariffOption> result = new ArrayList<>();
                // enabled options first, then a separator, then the disabled ones
                list.forEach((option) -> {
                    if (option.isEnable()) {
                        result.add(option);
                    }
                });
                // The separator is itself a TariffOption item in the combo, built from its title
                // alone.
                result.add(new TariffOption("-----"));
                list.forEach((option) -> {
                    if (!option.isEnable()) {
                        result.add(option);
                    }
                });
                optionComboBox.setData(result);
                // Loads modes for the initially selected option; this runs before the listeners
                // below are added, so setData does not trigger a second reload.
                reloadModeCombo();
            } catch (BGException ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }

            // Each change of option replaces the mode list and lets the plugin controls reload.
            optionComboBox.addActionListener((e) -> {
                reloadModeCombo();
            });

            // Only SELECTED events count, so the deselect event of the previous mode does not call
            // invokeSetData a second time.
            modeComboBox.addItemListener((e) -> {
                if (extensionPanel != null && e.getStateChange() == ItemEvent.SELECTED) {
                    extensionPanel.invokeSetData();
                }
            });
        }
         @Override
        public boolean doApply() throws Exception {
            final TariffOption option = optionComboBox.getSelectedItem();
            final TariffOptionActivateMode mode = modeComboBox.getSelectedItem();

            // Both an option and a mode are required; the error is shown and nothing is sent.
            if (option == null || mode == null) {
                ClientUtils.showErrorMessageDialog("Выберите опцию и режим активации!");
                return true;
            }

            try {
                // With no plugin controls the standard path always runs; otherwise
                // invokeBeforeAction gets the shared flag and can return false to stop everything,
                // or clear the flag to skip only the service call.
                if (extensionPanel == null || extensionPanel.invokeBeforeAction(new Object[]{standartActivation})) {

                    if (standartActivation.get()) {

                        // Auto gives a null period, so the request carries no period of its own;
                        // manual takes the dates from the period panel.
                        Period optionPeriod = "auto".equals(buttonGroup.getSelection().getActionCommand())
                                ? null
                                : period.getPeriod();

                        ContractTariffOptionData optionActivate = new ContractTariffOptionData();
                        optionActivate.setContractId(ContractTariffOptionEditor.this.getContractId());
                        optionActivate.setOptionId(option.getId());
                        optionActivate.setModeId(mode.getId());
                        optionActivate.setPeriod(optionPeriod);
                        optionActivate.setComment(this.comment.getText());

                        // The request carries the contract, option id, mode id, optional period
                        // and comment text.
                        getTariffOptionService().contractTariffOptionActivate(optionActivate);
                    }

                    // The tree update event and refresh run whenever invokeBeforeAction allowed
                    // the action, even if the plugin cleared the flag and the service was not
                    // called.
                    EventBus.publish(new UpdateContractTreeEvent(0, ContractTariffOptionEditor.this.getContractId()));
                    ContractTariffOptionEditor.this.performAction("refresh");
                }
            } catch (Exception e) {
                ClientUtils.showErrorMessageDialog(e);

                return true;
            }

            return true;
        }

        /**
         * Gives outside code access to the dialog's mode combo.
         */
        public BGUComboBox<TariffOptionActivateMode> getTariffOptionModeComboBox() {
            return modeComboBox;
        }

        /**
         * With no option selected the mode combo keeps its previous list; the plugin controls are
         * asked to reload in both cases.
         */
        private void reloadModeCombo() {
            final TariffOption option = optionComboBox.getSelectedItem();
            if (option != null) {
                modeComboBox.setData(option.getActivateModeList());
            }
            if (extensionPanel != null) {
                extensionPanel.invokeSetData();
            }
        }
    }
}
