/*
 * Lists action groups in a table and edits them in a dialog that saves through RoleService and
 * then refreshes the list. The editor fills its actions panel on a background task and puts the
 * saved selection back on the Swing thread. Until that finishes, saving keeps the group's existing
 * actions and the record-based selection stays disabled. When finished user-action recordings
 * exist, a hidden sub-panel lets the user append a recording's actions to the current selection.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import seltevo.billing.module.admin.bgsecure.ActionsPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RecordAction;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RequestRecordLog;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSAction;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSActionGroup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.function.Async;
import ru.seltevo.common.function.ThrowingRunnable;

public class BGSActionGroupPanel extends BGUPanel {
    private final RoleService roleService;
    private BGSActionGroupTableModel tableModel;

    public BGSActionGroupPanel(RoleService roleService) {
        this.roleService = roleService;
    }

    @Override
    protected void jbInit() throws Exception {
        tableModel = new BGSActionGroupTableModel();
        BGUTable table = new BGUTable(tableModel);
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // A left double-click does the same as the edit action and opens the editor for
                // the selected row.
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                    performAction("edit");
                }
            }
        });

        setLayout(new GridBagLayout());
        setLayout(new GridBagLayout());
        add(new JScrollPane(table), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 3, 3, 0), 0, 0));

    }

    @Override
    protected void initActions() {
        new AbstractBGUPanel.DefaultAction(this, "refresh", "Обновить") {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws BGException {
                // tableModel exists only after jbInit has run, so a refresh that arrives earlier
                // does nothing.
                if (tableModel != null) {
                    tableModel.setData(roleService.getBGSActionGroups());
                }
            }
        };

        new AbstractBGUPanel.DefaultAction(this, "new", "Добавить") {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                // A new empty bean goes through the same editor as an existing group, so both are
                // saved through updateBGSActionGroup in doApply.
                new BGSActionGroupEditor(new BGSActionGroup()).getDialog().setVisible(true);
            }
        };

        new AbstractBGUPanel.DefaultAction(this, "edit", "Редактировать") {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                getSelectedGroup().ifPresent(group ->
                        new BGSActionGroupEditor(group).getDialog().setVisible(true));
            }
        };

        new AbstractBGUPanel.DefaultAction(this, "delete", "Удалить") {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                // Nothing happens without a selection or without confirmation. A refresh follows
                // even when the delete fails, so the table shows whatever the server holds
                // afterwards.
                getSelectedGroup().ifPresent(group -> {
                    if (ClientUtils.confirmDelete(group.getTitle())) {
                        try {
                            roleService.deleteBGSActionGroup(group);
                        } catch (BGException ex) {
                            ClientUtils.showErrorMessageDialog(ex);
                        }
                        BGSActionGroupPanel.this.performAction("refresh");
                    }
                });
            }
        };
    }

    /**
     * Empty when the model is not built yet or no row is selected, because getSelectedRow may
     * return null.
     */
    private Optional<BGSActionGroup> getSelectedGroup() {
        if (tableModel != null) {
            return Optional.ofNullable(tableModel.getSelectedRow());
        }
        return Optional.empty();
    }

    // Классы для таблицы и редакторов
    class BGSActionGroupTableModel extends BGTableModel<BGSActionGroup> {
        public BGSActionGroupTableModel() {
            super(BGSActionGroupTableModel.class.getName());
        }

        @Override
        protected void initColumns() {
            // Two columns: the id and a left-aligned title bound to the bean's title property.
            addColumnId();
            addColumn("Название", -1, -1, -1, "title", false)
                    .setTableCellRenderer(HorizontalAlignmentTableCellRenderer.LEFT());
        }
    }

    /**
     * Edits the passed bean in place: doApply writes the title and, when loaded, the actions into
     * data before sending it.
     */
    class BGSActionGroupEditor extends BGEditorDialog<BGSActionGroup> {

        private final JTextField title = new JTextField();
        private final ActionsPanel actionsPanel = new ActionsPanel();
        private final JToggleButton selectFromRecord = new JToggleButton("Выбрать из записи действий пользователей");
        /**
         * Set to true on the Swing thread only after the actions panel has been filled and given
         * the group's actions. Until then doApply leaves data's actions unchanged.
         */
        private boolean actionsLoaded = false;

        public BGSActionGroupEditor(BGSActionGroup data) {
            super("Редактор группы", data);
            // Stays disabled until loading ends, so a recording cannot be merged into an actions
            // panel that has not been filled yet.
            selectFromRecord.setEnabled(false);
        }

        @Override
        public void doDialogPanel() {
            // init and setData run off the Swing thread. Selecting the actions and enabling the
            // controls are posted back with invokeLater, because Swing components should only be
            // changed on that thread.
            Async.of((ThrowingRunnable) () -> {
                actionsPanel.init(BGSActionGroupPanel.this.getContext().getModule(),0);
                actionsPanel.setData();
                SwingUtilities.invokeLater(() -> {
                    actionsPanel.setSelectedActions(data.getActions());
                    actionsLoaded = true;
                    selectFromRecord.setEnabled(true);
                });
            });
            panel.add(new JLabel("Название группы действий"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1f, 0f, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 0, 3), 0, 0));
            panel.add(title, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1f, 0f, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL , new Insets(2, 3, 0, 3), 0, 0));
            panel.add(new JLabel("Выберите действия"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1f, 0f, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 0, 3), 0, 0));
            panel.add(actionsPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1f, 1f, GridBagConstraints.WEST, GridBagConstraints.BOTH , new Insets(2, 3, 0, 3), 0, 0));
            // If reading the recordings fails, an error is shown and the dialog still opens, just
            // without the record-selection controls.
            try {
                initRequestRecordLogPanel();
            } catch (BGException e) {
                ClientUtils.showErrorMessageDialog(e);
            }
            title.setText(data.getTitle());
        }

        /**
         * Adds the toggle button and the hidden selection panel only when at least one recording
         * has an end time; otherwise neither appears.
         */
        private void initRequestRecordLogPanel() throws BGException {
            // Незавершённые записи действий не учитываются
            List<RequestRecordLog> requestRecordLogList = roleService
                    .searchRequestRecordLogList().getList()
                    .stream()
                    .filter(rec -> rec.getEndRecordingTime() != null)
                    .collect(Collectors.toList());
            if (Utils.notEmptyCollection(requestRecordLogList)) {
                SelectFromRecordPanel selectFromRecordPanel = new SelectFromRecordPanel(actionsPanel);
                // Selecting the toggle shows the panel and deselecting it hides it again.
                selectFromRecord.addActionListener(e -> selectFromRecordPanel.setVisible(selectFromRecord.isSelected()));
                panel.add(selectFromRecord, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(2, 3, 0, 3), 0, 0));
                panel.add(selectFromRecordPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 3, 0, 3), 0, 0));
            }
        }

        @Override
        public boolean doApply() throws Exception {
            // A blank or whitespace-only title is refused with a message and false. A padded title
            // such as "  Ops  " is stored trimmed as "Ops".
            if (Utils.isBlankString(title.getText())) {
                ClientUtils.showErrorMessageDialog("Укажите название группы действий!");
                return false;
            }
            data.setTitle(title.getText().trim());
            if (actionsLoaded) {
                data.setActions(actionsPanel.getSelectedActions());
            }
            // A service error is shown to the user and false is returned; the list is refreshed
            // only after a successful save.
            try {
                roleService.updateBGSActionGroup(data);
                BGSActionGroupPanel.this.performAction("refresh");
                return true;
            } catch (BGException e) {
                ClientUtils.showErrorMessageDialog(e);
            }
            return false;
        }
    }

    /**
     * Lists finished recordings. Its button turns each RecordAction of the chosen recording into a
     * BGSAction with the same module id and action id, adds them to the actions panel's selection,
     * and hides the panel. Without a selected recording the button does nothing.
     */
    private final class SelectFromRecordPanel extends JPanel {
        public SelectFromRecordPanel(ActionsPanel actionsPanel) {
            setLayout(new GridBagLayout());

            RequestRecordLogTable requestRecordLogTable = new RequestRecordLogTable(BGSActionGroupPanel.this.getContext());
            BGButton select = new BGButton("Добавить в набор");
            select.addActionListener(e1 -> {
                RequestRecordLog log = requestRecordLogTable.getSelectedRequest();
                if (log != null) {

                    Set<RecordAction> actionsFromLog = log.getActions();
                    List<BGSAction> newActions = new ArrayList<>();
                    for (RecordAction recordAction : actionsFromLog) {
                        BGSAction bgsAction = new BGSAction();
                        bgsAction.mid = recordAction.getModuleId();
                        bgsAction.actionID = recordAction.getActionId();
                        newActions.add(bgsAction);
                    }

                    List<BGSAction> selectedActions = actionsPanel.getSelectedActions();
                    // The converted actions are appended to the list read back from the panel, and
                    // the combined list replaces the panel's selection.
                    selectedActions.addAll(newActions);
                    actionsPanel.setSelectedActions(selectedActions);
                    setVisible(false);
                }
            });
            add(new JScrollPane(requestRecordLogTable),
                    new GridBagConstraints(0, 0, 1, 1, 1, 1,
                            GridBagConstraints.WEST, GridBagConstraints.BOTH,
                            new Insets(0, 0, 0, 0), 0, 0));
            add(select, new GridBagConstraints(0, 1, 1, 1, 0, 0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                    new Insets(0, 0, 0, 0), 0, 0));
            try {
                // Fetches the recordings again with the same end-time filter as
                // initRequestRecordLogPanel, so unfinished recordings never appear in this table
                // either.
                requestRecordLogTable.setData(roleService.searchRequestRecordLogList().getList()
                        .stream()
                        .filter(rec -> rec.getEndRecordingTime() != null)
                        .collect(Collectors.toList()));
            } catch (BGException e) {
                ClientUtils.showErrorMessageDialog(e);
            }
            // The panel starts hidden; the editor's toggle button controls when it is shown.
            setVisible(false);
        }
    }
}
