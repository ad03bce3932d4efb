/*
 * Swing panel for configuring web limit handlers. A split pane shows the handler picker and its
 * general parameters on one side, and parameter groups with their parameters on the other. The
 * refresh action fills the combo box from the web service and puts an empty-key "disabled" entry
 * first. Selecting a handler loads its general parameters, and clicking a group row loads that
 * group's parameters for the current handler. Server calls go through
 * webMenuEditor.getWebService(), and failures are shown in an error dialog rather than thrown. New
 * group keys are added to the group table only.
 */
package ru.seltevo.bgbilling.kernel.admin.web.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTitleEditorDialog;
import ru.seltevo.bgbilling.client.common.BGToolBar;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUAction;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.BGHandlerParameter;
import ru.seltevo.common.model.IdTitle;

public class WebLimitManageConfig extends BGUPanel {
    /**
     * Supplies the web service used by every load in this panel.
     */
    private WebMenuEditor webMenuEditor;

    /**
     * Each item's key is the handler class name sent to the service as className. The empty key
     * marks the disabled entry.
     */
    private BGUComboBox<KeyValue> limitHandlers = new BGUComboBox<>();
    private ParamTableModel generalParamTableModel = new ParamTableModel();

    /**
     * Rows are bare group-key strings. The model is filled only by the add-group dialog.
     */
    private GroupTableModel groupTableModel = new GroupTableModel();
    /**
     * Replaced on each click in the group table.
     */
    private ParamTableModel groupParamTableModel = new ParamTableModel();


    public WebLimitManageConfig(WebMenuEditor webMenuEditor) {
        this.webMenuEditor = webMenuEditor;
    }

    @Override
    protected void jbInit() throws Exception {
        // The general panel goes on the left and the group panel on the right.
        BGSplitPaneNoBorder splitPane = new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, getGeneralPanel(), getGroupPanel(), 800L);

        setLayout(new GridBagLayout());
        add(splitPane, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 3, 3, 3), 0, 0));
    }

    private JPanel getGeneralPanel() {
        // A combo change fires DESELECTED for the old item and SELECTED for the new one, so
        // filtering on SELECTED loads data once per switch. Choosing the disabled entry sends an
        // empty class name.
        limitHandlers.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                loadHandlerData(limitHandlers.getSelectedItem().getKey());
            }
        });

        BGUTable table = new BGUTable(generalParamTableModel);

        JPanel panel = new JPanel(new GridBagLayout());
        // RELATIVE gridy stacks components in the order they are added. Only the table has weighty
        // 1.0, so it takes all spare height.
        panel.add(new JLabel("Класс обработчик"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 3, 0, 3), 0, 0));
        panel.add(limitHandlers, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 3, 3, 3), 0, 0));

        panel.add(new JLabel("Общие параметры"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 3, 0, 3), 0, 0));
        panel.add(new JScrollPane(table), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 3, 3, 3), 0, 0));

        return panel;
    }

    private JPanel getGroupPanel() {
        BGUTable table = new BGUTable(groupParamTableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        BGUTable groupTable = new BGUTable(groupTableModel);
        groupTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

        // loads the parameters of the selected group for the current handler
        groupTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                try {
                    // The handler is read at click time, so the same group can show different
                    // parameters after the handler changes.
                    String groupKey = groupTableModel.getSelectedRow();
                    String className = limitHandlers.getSelectedItem().getKey();
                    groupParamTableModel.setData(webMenuEditor.getWebService().webLimitHandlerGroupParameters(className, groupKey));
                } catch (Exception ex) {
                    ClientUtils.showErrorMessageDialog(ex);
                }
            }
        });

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(getGroupLabelPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(2, 3, 0, 3), 0, 0));
        // The group table has weighty 0, so extra height goes to the parameter table below it.
        panel.add(BGSwingUtilites.wrapScrollPane(groupTable, 300, 200), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 3, 3, 3), 0, 0));
        panel.add(new JLabel("Групповые параметры"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(2, 3, 0, 3), 0, 0));
        panel.add(new JScrollPane(table), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(2, 3, 3, 3), 0, 0));

        return panel;
    }

    private JPanel getGroupLabelPanel() {
        BGToolBar toolBar = new BGToolBar();
        toolBar.add(new BGUAction("addGroup", "Список", ClientUtils.getIcon("add")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // With the disabled entry selected, no group can be added.
                if (limitHandlers.getSelectedItem().getKey().isEmpty()) {
                    return;
                }
                BGTitleEditorDialog<IdTitle> bgTitleEditorDialog =
                    new BGTitleEditorDialog<IdTitle>("Ключ новой группы", new IdTitle()) {
                        @Override
                        protected void doUpdate() throws Exception {
                            // Appends the entered title as a new group key in the local table
                            // model only. No service call is made here.
                            groupTableModel.addRow(data.getTitle());
                        }
                    };

                bgTitleEditorDialog.getDialog().setVisible(true);
            }
        });
        toolBar.add(new BGUAction("delGroup", "Список", ClientUtils.getIcon("delete")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Needs a real handler and a selected group row. If no row is selected, a message
                // is shown and the action stops.
                if (limitHandlers.getSelectedItem().getKey().isEmpty()) {
                    return;
                }

                String groupKey = groupTableModel.getSelectedRow();
                if (groupKey == null) {
                    ClientUtils.showErrorMessageDialog("Выберите группу");
                    return;
                }
            }
        });

        JPanel panel = new JPanel(new GridBagLayout());
        // gridx RELATIVE places the label and toolbar side by side in row 0, with a 20-pixel gap
        // before the toolbar.
        panel.add(new JLabel("Группировка договоров"), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(toolBar, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 20, 0, 0), 0, 0));

        return panel;
    }

    private void loadHandlerData(String className) {
        try {
            // On failure the table keeps its previous rows and the error is shown.
            generalParamTableModel.setData(webMenuEditor.getWebService().webLimitHandlerGeneralParameters(className));
        } catch (Exception ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    @Override
    protected void initActions() {
        new AbstractBGUPanel.DefaultAction(this, "refresh", "Обновить") {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                List<KeyValue> list = webMenuEditor.getWebService().webLimitHandlers();
                // The placeholder always sits at index 0 with an empty key, which the group
                // actions check to detect "no handler".
                list.add(0, new KeyValue("", "=== отключен ==="));
                limitHandlers.setData(list);
            }
        };
    }

    /**
     * Shared by the general and group parameter tables. The two columns read BGHandlerParameter's
     * title and value properties by name.
     */
    class ParamTableModel extends BGTableModel<BGHandlerParameter> {
        public ParamTableModel() {
            super(ParamTableModel.class.getName());
        }

        @Override
        protected void initColumns() {
            addColumn("Название", 300, 400, 500, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Значение", 100, 200, -1, "value", true, HorizontalAlignmentTableCellRenderer.LEFT());
        }
    }

    class GroupTableModel extends BGTableModel<String> {
        public GroupTableModel() {
            super(GroupTableModel.class.getName());
        }

        @Override
        protected void initColumns() {
            addColumn("Ключ группы параметров", 100, 200, -1, "groupKey", true, HorizontalAlignmentTableCellRenderer.LEFT());
        }

        @Override
        public Object getValue(String val, int column) throws BGException {
            // Each row is the group key itself, so the single column returns the row value
            // unchanged.
            return val;
        }
    }
}
