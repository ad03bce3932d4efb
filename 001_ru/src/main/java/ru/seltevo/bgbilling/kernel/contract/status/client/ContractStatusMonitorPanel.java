/*
 * Swing panel that lets an operator search contracts by status, balance, labels and service usage,
 * page through the results, change the status of chosen contracts and export the whole result set
 * to a semicolon-separated CSV file. jbInit builds a horizontal split: the left side holds include
 * and exclude label trees and a service-usage limit, and the right side holds the filter and
 * status-control tabs, the result table and the export row. doFilter is the one place that reads
 * every filter widget and calls ContractStatusService.contractSearch. Its result flows through
 * setTableModel into the shared tableModel, the pager and the count label. The refresh action has
 * to run before filtering is useful, since it fills the trees, the service list and both status
 * lists from the server.
 */
package ru.seltevo.bgbilling.kernel.contract.status.client;

import au.com.bytecode.opencsv.CSVWriter;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGSelectFilePanel;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.FloatTextField;
import seltevo.billing.module.common.IntTextField;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGControlPanelListSelect;
import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.bgbilling.kernel.contract.label.client.ContractLabelTree;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.MonitorStatusResult;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;
import ru.seltevo.bgbilling.kernel.module.common.service.ServiceService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.SearchResult;

public class ContractStatusMonitorPanel extends BGUPanel {
    /**
     * Contracts carrying the labels checked here are requested. Its counterpart notGroupTree lists
     * labels whose contracts are excluded. The refresh action fills both.
     */
    private ContractLabelTree groupTree = new ContractLabelTree();
    private ContractLabelTree notGroupTree = new ContractLabelTree();
    /**
     * Services whose usage is capped by serviceMax. The selected ids are sent only when serviceMax
     * parses to a non-negative value.
     */
    private BGControlPanelListSelect serviceList = new BGControlPanelListSelect();
    /**
     * Status filter for the search. When nothing is selected, doFilter sends getListValues()
     * instead of the selected ids.
     */
    private BGControlPanelListSelect statusList = new BGControlPanelListSelect();
    private FloatTextField serviceMax = new FloatTextField(7);
    /**
     * Shows the total record count reported by the server, not the number of rows on the current
     * page.
     */
    private JLabel countLabel = new JLabel();
    /**
     * On-screen pager. Its current page is sent with each search, and setTableModel replaces it
     * with the page the server returns.
     */
    private BGControlPanelPages pagePanel = new BGControlPanelPages();
    /**
     * Tab whose OK button triggers changeStatus. It supplies the target status id, the period
     * dates and the comment.
     */
    private StatusControlPanel statusControl = new StatusControlPanel();

    /**
     * Balance bounds, limited to plus or minus one million. They are passed to the server as raw
     * text, so an empty field reaches contractSearch as an empty string.
     */
    private IntTextField saldoFromTf = new IntTextField();
    private IntTextField saldoToTf = new IntTextField();
    /**
     * getFilter1Panel puts these three in one ButtonGroup, so only one is selected at a time, and
     * credit starts selected. doFilter maps all to -1, credit to 0 and debit to 1.
     */
    private JRadioButton modeCredit = new JRadioButton("кредит", true);
    private JRadioButton modeDebet = new JRadioButton("дебет");
    private JRadioButton modeAll = new JRadioButton("все");
    private JCheckBox subContract = new JCheckBox("включать субдоговора с независимым балансом");
    private JCheckBox monthLimit = new JCheckBox("баланс < лимита");
    private JCheckBox prevMonthLimit = new JCheckBox("баланс на начало месяца < лимита");

    /**
     * Enables the balance-versus-usage condition. saldoTf and saldoMonths are read only while this
     * box is checked; otherwise 0 months and a zero amount are sent.
     */
    private JCheckBox saldoCh = new JCheckBox("сальдо больше на ");
    private FloatTextField saldoTf = new FloatTextField();
    private IntTextField saldoMonths = new IntTextField();

    /**
     * Sort order. Each item id is a column expression passed to contractSearch, and the empty id
     * of the first item means no explicit order.
     */
    private BGComboBox<ComboBoxItem> sort = new BGComboBox();
    /**
     * Minimum time spent in the current status, from 0 to 1000. It is read in the unit chosen in
     * statusPeriodUnit, whose ids are "day" and "month".
     */
    private IntTextField statusPeriodTf = new IntTextField();
    private BGUTable table;
    private BGComboBox<ComboBoxItem> statusPeriodUnit = new BGComboBox();
    /**
     * Created in getRightPanel, so save depends on jbInit having run first.
     */
    private BGSelectFilePanel selectFilePanel;

    /**
     * Null until the first call to getContractStatusService, which fills and then reuses it.
     */
    private ContractStatusService contractStatusService = null;
    /**
     * Holds only the rows of the page currently shown. save runs a new query rather than exporting
     * these rows.
     */
    private MonitorStatusResultTableModel tableModel = new MonitorStatusResultTableModel();

    /**
     * The pager gets this class's name as its key before any layout is built.
     */
    public ContractStatusMonitorPanel() {
        pagePanel.setKey(getClass().getName());
    }

    /**
     * Fills the panel with one split pane, using 5-pixel margins on every side but the top. The
     * left part holds the filter trees and the right part holds the results.
     */
    @Override
    protected void jbInit() throws Exception {
        BGSplitPaneNoBorder splitPane = new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, getLeftPanel(), getRightPanel(), 400L);
        setLayout(new GridBagLayout());
        add(splitPane, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 5, 5, 5), 0, 0));
    }

    /**
     * Builds three tabs: included labels, excluded labels, and the service-usage tab. In the last
     * one the usage limit row sits above a service list that takes all remaining height.
     */
    private JPanel getLeftPanel() {
        JPanel accountPanel = new JPanel(new GridBagLayout());
        accountPanel.setMinimumSize(new Dimension(200, 100));
        accountPanel.setPreferredSize(new Dimension(230, 100));
        accountPanel.add(getServiceMaxPanel(),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0
        ));
        accountPanel.add(serviceList, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 2, 2, 2), 0, 0));

        JTabbedPane groupTab = new JTabbedPane();
        groupTab.setMinimumSize(new Dimension(200, 100));
        groupTab.setPreferredSize(new Dimension(230, 100));
        groupTab.addTab("Метки", BGSwingUtilites.wrapPanel(new JScrollPane(groupTree)));
        groupTab.addTab("Искл. метки", BGSwingUtilites.wrapPanel(new JScrollPane(notGroupTree)));
        groupTab.addTab("Наработка", accountPanel);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(groupTab, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 0, 0), 0, 0));

        return panel;
    }

    /**
     * A single row reading "usage by services for the previous and current months <= [field]". The
     * label gets all spare width, so the field keeps its preferred size.
     */
    private JPanel getServiceMaxPanel() {
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JLabel("<html>Наработка по услугам за прошлый и текущий месяцы</html>"),
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                        new Insets(0, 0, 0, 0), 0, 0
                ));
        panel.add(new JLabel("<="), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
        panel.add(serviceMax, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
                GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));

        return panel;
    }

    /**
     * Builds the results column: the filter and status tabs, the count and pager row, the table,
     * and the export row. It also wires their listeners to save, changeStatus and doFilter.
     */
    private JPanel getRightPanel() {
        BGButton saveButton = new BGButton("Сохранить");
        // An IOException from writing the file is shown in an error dialog and printed, and the
        // panel stays usable.
        saveButton.addActionListener(e -> {
            try {
                save();
            } catch (IOException e1) {
                ClientUtils.showErrorMessageDialog(e1.getLocalizedMessage());
                e1.printStackTrace();
            }
        });

        selectFilePanel = new BGSelectFilePanel();
        selectFilePanel.setFileFilter("csv", "CSV File");

        table = new BGUTable(tableModel);
        table.addMouseListener(new MouseAdapter() {
            // Only a left-button double click opens a contract, namely the one in the selected
            // row. Single clicks just change the selection.
            @Override
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2) {
                    openContract(tableModel.getSelectedRow().getContractId());
                }
            }
        });

        // Of the pager's property changes, only names beginning with "to" re-run the search with
        // the current filter values. The null check skips events fired without a name.
        pagePanel.addPropertyChangeListener(e -> {
            String propertyName = e.getPropertyName();
            if (propertyName != null && propertyName.startsWith("to"))
                setTableModel(doFilter(pagePanel));
        });

        statusControl.getOkButton().addActionListener(e -> changeStatus());

        JPanel countPanel = new JPanel(new GridBagLayout());
        // An empty label with horizontal weight 1 takes the free width, which pushes the count and
        // the pager to the right edge.
        countPanel.add(new JLabel(), new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));
        countPanel.add(new JLabel("Всего договоров:"),
                new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));
        countPanel.add(countLabel, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
        countPanel.add(pagePanel, new GridBagConstraints(3, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 5, 0, 0), 0, 0));

        JTabbedPane filterStatusTabbedPane = new JTabbedPane();
        filterStatusTabbedPane.add(getFilterPanel(), "Фильтр");

        filterStatusTabbedPane.add(statusControl, "Управление статусом");

        JPanel saveTablePanel = new JPanel(new GridBagLayout());
        saveTablePanel.setBorder(new BGTitleBorder("Сохранить в файл"));
        saveTablePanel.add(selectFilePanel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));
        saveTablePanel.add(saveButton, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 5, 5), 0, 0));

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(filterStatusTabbedPane,
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0,
                        0
                ));
        panel.add(countPanel,
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 10, 0, 0), 0, 0
                ));
        panel.add(new JScrollPane(table),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0
                ));
        panel.add(saveTablePanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                new Insets(0, 5, 5, 5), 0, 0));

        return panel;
    }

    /**
     * Exports the full result of the current filter, not only the visible page, as one CSV row per
     * contract. An empty table shows a warning instead, and a missing file choice shows an error.
     */
    private void save() throws IOException {
        // The on-screen rows are checked only to decide whether there is anything to export; the
        // exported data comes from a fresh query.
        if (tableModel.getRowCount() > 0) {
            File outFile = selectFilePanel.getSelectedFile();

            if (outFile == null) {
                ClientUtils.showErrorMessageDialog("Выберите файл!");

                return;
            }

            // Uses a separate pager with page index 1 and page size 0, so the on-screen pager's
            // page is left untouched. The search still uses every current filter value.
            BGControlPanelPages pp = new BGControlPanelPages();
            pp.setPageIndex(1);
            pp.setPageSize(0);

            SearchResult<MonitorStatusResult> result = doFilter(pp);
            // doFilter has already shown the error dialog when it returns null, so the export
            // simply stops.
            if (result == null) {
                return;
            }
            List<String[]> lines = new ArrayList<>();
            List<MonitorStatusResult> msrList = result.getList();

            // Column order matches the table: id, title, comment, status, start date, end date,
            // balance. String.valueOf writes the text "null" for a null field; for example, a
            // contract with no status end date gets "null" in the sixth column.
            for (int row = 0; row < msrList.size(); row++) {
                String[] line = new String[7];
                MonitorStatusResult r = msrList.get(row);

                line[0] = String.valueOf(r.getContractId());
                line[1] = String.valueOf(r.getContractTitle());
                line[2] = String.valueOf(r.getContractComment());
                line[3] = String.valueOf(r.getStatus());
                line[4] = String.valueOf(r.getStatusDate());
                line[5] = String.valueOf(r.getStatusDateTo());
                line[6] = String.valueOf(r.getSaldo());

                lines.add(line);
            }

            // OutputStreamWriter without a charset uses the platform default encoding, so the
            // file's encoding depends on the client machine.
            try (Writer writer = new OutputStreamWriter(new FileOutputStream(outFile))) {

            // Uses a semicolon separator and the library's default quoting. No header line is
            // written, only data rows.
            CSVWriter csvWriter = new CSVWriter(writer, ';');
            csvWriter.writeAll(lines);
            csvWriter.flush();
            csvWriter.close();
            }

            JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Выгрузка завершена.", "Сообщение", JOptionPane.INFORMATION_MESSAGE);
        } else {
            JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Нечего сохранять!", "Сообщение", JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Changes the status of every selected table row on the server, then refreshes the current
     * page. It requires at least one selected row and a start date, and asks for confirmation
     * first.
     */
    private void changeStatus() {
        List<MonitorStatusResult> selectedRows = tableModel.getSelectedRows();

        if (selectedRows.size() == 0) {
            ClientUtils.showErrorMessageDialog("Выберите договоры");

            return;
        }

        // Only the start date is checked. The end date is passed on as the status control returns
        // it.
        if (statusControl.getDateFrom() == null) {
            ClientUtils.showErrorMessageDialog("Укажите начало периода");

            return;
        }

        if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Поменять статус договоров?", "Смена статуса", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
            // Contract ids are collected in the same order as the selected rows.
            int[] cids = new int[selectedRows.size()];

            for (int i = 0; i < cids.length; i++) {
                cids[i] = selectedRows.get(i).getContractId();
            }

            ClientStatusUtil.changeStatusOnServer(this, getContext(), cids, statusControl.getStatusId(), statusControl.getDateFrom(), statusControl.getDateTo(), statusControl.getComment());

            // Re-runs the search on the current page, so the new statuses show and rows that no
            // longer match the filter drop out.
            setTableModel(doFilter(pagePanel));
        }
    }

    /**
     * Three columns: the status list, the rows of filter options, and the sort and buttons column.
     * The third column is the only one that fills the spare height.
     */
    private JPanel getFilterPanel() {
        JPanel filterPanel = new JPanel(new GridBagLayout());
        filterPanel.add(getStatusPanel(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
                new Insets(0, 0, 0, 0), 0, 0));
        filterPanel.add(getFilter1Panel(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.VERTICAL,
                new Insets(0, 10, 0, 0), 0, 0));
        filterPanel.add(getFilter2Panel(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 1, GridBagConstraints.EAST,
                GridBagConstraints.BOTH, new Insets(5, 0, 5, 5), 0, 0));

        return filterPanel;
    }

    private JPanel getStatusPanel() {
        statusList.setBorder(BorderFactory.createTitledBorder("Статус"));

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(statusList, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0,
                0));

        return panel;
    }

    /**
     * Sets limits and defaults on the filter fields and fills statusPeriodUnit, so it must run
     * only once. A second call would add the unit items again.
     */
    private JPanel getFilter1Panel() {
        ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(modeCredit);
        buttonGroup.add(modeDebet);
        buttonGroup.add(modeAll);

        statusPeriodTf.setMinValue(0);
        statusPeriodTf.setMaxValue(1000);
        // Starting at "0" means the minimum status duration does not narrow the search until the
        // user changes it.
        statusPeriodTf.setText("0");

        statusPeriodUnit.addItem(new ComboBoxItem("day", "дней и более"));
        statusPeriodUnit.addItem(new ComboBoxItem("month", "месяцев и более"));

        saldoFromTf.setMinValue(-1000000);
        saldoFromTf.setMaxValue(1000000);
        saldoFromTf.setColumns(8);

        saldoToTf.setMinValue(-1000000);
        saldoToTf.setMaxValue(1000000);
        saldoToTf.setColumns(8);

        JPanel panelR1 = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        panelR1.add(new JLabel("Режим:"));
        panelR1.add(modeCredit);
        panelR1.add(modeDebet);
        panelR1.add(modeAll);

        JPanel panelR2 = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        panelR2.add(new JLabel("Субдоговора:"));
        panelR2.add(subContract);

        JPanel panelR3 = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        panelR3.add(new JLabel("Находится в статусе: "));
        panelR3.add(statusPeriodTf);
        panelR3.add(statusPeriodUnit);

        JPanel panelR4 = new JPanel(new FlowLayout(FlowLayout.LEFT, 5, 0));
        panelR4.add(new JLabel("Сальдо от:"));
        panelR4.add(saldoFromTf);
        panelR4.add(new JLabel("до:"));
        panelR4.add(saldoToTf);

        // This row reads "balance greater by [amount] of usage for [months] previous months". It
        // is laid out with GridBag so the fields sit inline with the text.
        JPanel panelR5 = new JPanel(new GridBagLayout());
        panelR5.add(saldoCh,
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        panelR5.add(saldoTf,
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        panelR5.add(new JLabel(" наработки за "),
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        panelR5.add(saldoMonths, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        panelR5.add(new JLabel(" пред. месяцев"),
                new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(panelR1, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(panelR2, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 0, 0, 0), 0, 0));
        panel.add(panelR3, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 0, 0, 0), 0, 0));
        panel.add(panelR4, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 0, 0, 0), 0, 0));
        panel.add(monthLimit, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 0, 0, 0), 0,
                0
        ));
        panel.add(prevMonthLimit, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 0, 0, 0),
                0, 0
        ));
        panel.add(panelR5, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 0, 0, 0), 0, 0));

        return panel;
    }

    /**
     * Adds the sort items on each call, so like getFilter1Panel it must run only once.
     */
    private JPanel getFilter2Panel() {
        sort.addItem(new ComboBoxItem("", "----"));
        // The separator sits between the "no sort" entry and the real sort columns.
        sort.addItem(BGComboBox.SEPARATOR);
        sort.addItem(new ComboBoxItem("saldo", "сумма задолженности"));
        sort.addItem(new ComboBoxItem("contract.status_date", "с даты"));
        sort.addItem(new ComboBoxItem("contract.title", "номер договора"));
        sort.addItem(new ComboBoxItem("contract.comment", "комментарий договора"));

        JButton balanceDumpButton = new JButton("Срез балансов");
        balanceDumpButton.addActionListener(e -> balanceDump());

        JButton showButton = new JButton("Вывести");
        // The show button always searches with the on-screen pager's current page.
        showButton.addActionListener(e -> setTableModel(doFilter(pagePanel)));

        JPanel sortPanel = new JPanel(new GridBagLayout());
        sortPanel.add(new JLabel("Сортировка:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.EAST,
                GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        sortPanel.add(sort, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(sortPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 5, 0), 0, 0));
        // Glue with vertical weight takes the spare height, pushing the two buttons to the bottom
        // of the column.
        panel.add(Box.createGlue(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                new Insets(0, 0, 5, 0), 0, 0));
        panel.add(balanceDumpButton, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 5, 0), 0, 0));
        panel.add(showButton, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.HORIZONTAL,
                new Insets(0, 0, 0, 0), 0, 0));

        return panel;
    }

    /**
     * Asks the server to create a balance snapshot. The success message appears only after the
     * call returns, and a BGException is shown in an error dialog instead.
     */
    private void balanceDump() {
        try {
            getContractStatusService().createBalanceDump();

            JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), "Срез выполнен", "Сообщение", JOptionPane.INFORMATION_MESSAGE);
        } catch (BGException e) {
            ClientUtils.showErrorMessageDialog(e);
        }
    }

    /**
     * Reads every filter widget, converts the widget states into the numeric flags and strings
     * contractSearch expects, and runs the search for the given pager's page. It returns null
     * after showing an error dialog when the service throws BGException. The parameter hides the
     * field of the same name, which lets save pass its own pager.
     */
    private SearchResult<MonitorStatusResult> doFilter(BGControlPanelPages pagePanel) {
        int mode = -1;

        // Checked in this order, so the else branch handles the debit button.
        if (modeAll.isSelected()) {
            mode = -1;
        } else if (modeCredit.isSelected()) {
            mode = 0;
        } else {
            mode = 1;
        }

        int statusPeriod = 0;

        // A blank duration field counts as 0. The text is trimmed before parsing, so surrounding
        // spaces are accepted.
        if (!statusPeriodTf.getText().trim().isEmpty()) {
            statusPeriod = Integer.valueOf(statusPeriodTf.getText().trim());
        }

        StringBuilder status = new StringBuilder("");

        // Joins the selected status ids with commas; for example, selecting statuses 3 and 5 gives
        // "3,5".
        for (int i : statusList.getSelectedIds()) {
            if (status.length() > 0) {
                status.append(",");
            }

            status.append(i);
        }

        // With no selection, getListValues() is sent in place of the ids.
        if (status.length() == 0) {
            status.append(statusList.getListValues());
        }

        int subContr = 0;

        if (subContract.isSelected()) {
            subContr = 1;
        }

        int saldoMonth = 0;
        BigDecimal saldo = BigDecimal.ZERO;

        // Both values stay at their defaults unless the box is checked. An empty field inside a
        // checked condition also keeps the default.
        if (saldoCh.isSelected()) {
            if (!saldoMonths.getText().isEmpty()) {
                saldoMonth = Integer.valueOf(saldoMonths.getText());
            }

            if (!saldoTf.getText().isEmpty()) {
                // The text goes through a double before becoming a BigDecimal, so "150.75" becomes
                // 150.75 by way of the double's decimal form.
                saldo = BigDecimal.valueOf(Double.valueOf(saldoTf.getText()));
            }
        }

        // -1 is the fallback handed to parseFloat. Any negative value leaves serviceAccountMax
        // empty. A limit of 0, by contrast, sends the selected services with a cap of 0.
        float serviceMaxVal = Utils.parseFloat(serviceMax.getText(), -1);
        Set<Integer> serviceAccountMax = new HashSet < >();

        if (serviceMaxVal >= 0) {
            for (int id : serviceList.getSelectedIds()) {
                serviceAccountMax.add(id);
            }
        }

        // The two limit checkboxes become 0/1 flags, in the same way as the sub-contract checkbox
        // above.
        int balanceLimit = 0;

        if (monthLimit.isSelected()) {
            balanceLimit = 1;
        }

        int balancePrevLimit = 0;

        if (prevMonthLimit.isSelected()) {
            balancePrevLimit = 1;
        }

        SearchResult<MonitorStatusResult> serResult = null;

        try {
            // The arguments follow contractSearch's parameter order. The label trees pass their
            // selected items, the balance bounds pass raw text, and the pager contributes its
            // current page object.
            serResult = getContractStatusService().contractSearch(mode, statusPeriod, statusPeriodUnit.getSelectedId(), groupTree.getSelectedItems(false),
                    notGroupTree.getSelectedItems(false), status.toString(), saldoFromTf.getText(),
                    saldoToTf.getText(), sort.getSelectedId(), subContr, pagePanel.getPage(),
                    saldoMonth, saldo, serviceAccountMax, serviceMaxVal, balanceLimit, balancePrevLimit
            );
        } catch (BGException e) {
            ClientUtils.showErrorMessageDialog(e);
        }

        return serResult;
    }

    /**
     * Does nothing on null, which is what doFilter returns after an error, so a failed search
     * leaves the old rows shown. Otherwise it replaces the rows, syncs the pager with the returned
     * page and shows that page's total record count.
     */
    private void setTableModel(SearchResult<MonitorStatusResult> result) {
        if (result == null) {
            return;
        }
        tableModel.setData(result.getList());
        pagePanel.setPage(result.getPage());
        countLabel.setText(String.valueOf(result.getPage().getRecordCount()));
    }

    /**
     * Registers the refresh action, which reloads every server-provided list on the panel.
     * Filtering and status changes need these lists to have been loaded.
     */
    @Override
    protected void initActions() {
        new AbstractBGUPanel.DefaultAction(this, "refresh", "refresh") {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                // Both trees are loaded by identical calls, so each holds the full label set with
                // its own independent selection.
                groupTree.setData(getContext().getPort(ContractLabelService.class).getContractLabelTreeItemList(-1, false));
                notGroupTree.setData(getContext().getPort(ContractLabelService.class).getContractLabelTreeItemList(-1, false));
                // The status control is filled from statusList(), while the filter list below
                // comes from a separate getStatusList(false) call.
                statusControl.setStatusList(getContractStatusService().statusList());

                List<BGUListItem> serviceListItems = new ArrayList<>();

                // Each service becomes a list item that carries the service id, so
                // serviceList.getSelectedIds() in doFilter yields service ids.
                for (Service service : getContext().getPort(ServiceService.class, 0).serviceList(0)) {
                    serviceListItems.add(new BGUListItem(service.getId(), service.getTitle()));
                }

                serviceList.getList().setData(serviceListItems);

                List<BGUListItem> statusListItems = new ArrayList<>();

                for (Status status : getContractStatusService().getStatusList(false)) {
                    statusListItems.add(new BGUListItem(status.getId(), status.getTitle()));
                }

                statusList.getList().setData(statusListItems);
            }
        };
    }

    /**
     * Fetches the web service from the context on the first call and returns the cached proxy
     * afterwards.
     */
    private ContractStatusService getContractStatusService() {
        if (contractStatusService == null) {
            contractStatusService = getContext().getWebService(ContractStatusService.class, 0);
        }

        return contractStatusService;
    }

    /**
     * Table model for the search results. Its columns map onto MonitorStatusResult properties by
     * name, in the same order save writes them to CSV.
     */
    class MonitorStatusResultTableModel extends BGTableModel<MonitorStatusResult> {
        public MonitorStatusResultTableModel() {
            super(MonitorStatusResultTableModel.class.getName());
        }

        @Override
        protected void initColumns() {
            // The property names must match MonitorStatusResult's getters. ID and title are the
            // only columns given true as the last argument.
            addColumn("ID", 80, 80, 80, "contractId", true).setTableCellRenderer(DecimalTableCellRenderer.INTEGER());
            addColumn("Договор", 100, 200, 300, "contractTitle", true).setTableCellRenderer(HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Комментарий", 100, 100, -1, "contractComment", false).setTableCellRenderer(
                    HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Статус", 200, 200, 200, "status", false).setTableCellRenderer(HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("С даты", 150, 150, 150, "statusDate", false).setTableCellRenderer(HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("По дату", 150, 150, 150, "statusDateTo", false).setTableCellRenderer(HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Сальдо", 150, 150, 150, "saldo", false).setTableCellRenderer(DecimalTableCellRenderer.DEFAULT());
        }
    }
}
