/*
 * Swing panel for managing recordings of a user's actions: it lists the recording logs in a table,
 * filters them, starts new recordings, stops running ones and shows or prunes a log's recorded
 * actions. jbInit builds the widgets and layout, and initActions registers the named actions
 * "refresh", "new", "edit" and "delete", which other handlers reach through performAction. Every
 * server call goes through RoleService. Every change that succeeds ends by running "refresh",
 * which reloads the whole table and hides the actions panel. The nested actions panel lies below
 * the table and stays hidden until a log's actions are requested.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import seltevo.billing.module.common.BGDialog;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGToolBar;
import ru.seltevo.bgbilling.client.common.BGToolTip;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RecordAction;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.RequestRecordLog;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.UserService;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUAction;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;

public class UserRightMonitoringRecordPanel extends BGUPanel {
    /**
     * Filled on first use by getRoleService; read it only through that method.
     */
    private RoleService roleService;
    /**
     * Chooses between all logs (id 0) and only unfinished ones (id 1); the listener below reloads
     * the table on each new selection.
     */
    private final BGUComboBox<IdTitle> filter = new BGUComboBox<>();
    /**
     * Shares the panel's height with the table once it is made visible; it starts hidden.
     */
    private RequestLogActionsPanel requestLogActionsPanel;
    private RequestRecordLogTable recordLogTable;

    public UserRightMonitoringRecordPanel(ClientContext context) {
        super(context);
    }


    @Override
    protected void jbInit() throws Exception {

        requestLogActionsPanel = new RequestLogActionsPanel(getContext());

        final JPopupMenu popupMenu = new JPopupMenu();
        final JMenuItem showActions = new JMenuItem("Показать действия");
        showActions.addActionListener(e -> showActionsPanel());
        final JMenuItem stopRecordActions = new JMenuItem("Завершить запись действий");
        // Goes through the registered "edit" action, which for an unfinished log asks for
        // confirmation and then stops the recording.
        stopRecordActions.addActionListener(e -> performAction("edit"));

        this.recordLogTable = new RequestRecordLogTable(getContext());
        this.recordLogTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Right-click only; with no row selected, no menu appears.
                if (e.getButton() == MouseEvent.BUTTON3) {
                    if (recordLogTable.getSelectedRequest() != null) {
                        // Rebuilt on each click, because the stop item is offered only while the
                        // selected log has no end time.
                        popupMenu.removeAll();
                        popupMenu.add(showActions);
                        if (recordLogTable.getSelectedRequest().getEndRecordingTime() == null)
                            popupMenu.add(stopRecordActions);
                        popupMenu.show(recordLogTable, e.getX(), e.getY());
                    }
                }
            }
        });

        final BGButton createUserActionsRecord = new BGButton("Создать запись");
        createUserActionsRecord.addActionListener(e -> new CreateUserActionsRecordDialog());

        // The ids matter: the listener treats any id above zero as "unfinished only".
        filter.addItem(new IdTitle(0, "Все"));
        filter.addItem(new IdTitle(1, "В процессе"));
        filter.addItemListener(e -> {
            // Item listeners also fire for the deselected item; this check keeps a change of
            // selection to one reload.
            if (e.getStateChange() == ItemEvent.SELECTED) {
                try {
                    // The full list is always fetched and then filtered on the client: a null end
                    // recording time marks a recording still in progress.
                    if (filter.getSelectedItem() != null && filter.getSelectedItem().getId() > 0) {
                        recordLogTable.setData(
                                getRoleService().searchRequestRecordLogList().getList()
                                        .stream()
                                        .filter(requestRecordLog -> requestRecordLog.getEndRecordingTime() == null)
                                        .collect(Collectors.toList())
                        );
                    } else {
                        recordLogTable.setData(getRoleService().searchRequestRecordLogList().getList());
                    }
                } catch (BGException ex) {
                    ClientUtils.showErrorMessageDialog(ex);
                }
            }
        });

        setLayout(new GridBagLayout());

        add(createUserActionsRecord, new GridBagConstraints(0, 0, 1, 1, 0, 0,
                GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 5, 0, 0), 0, 0));

        // This label alone takes the row's extra width, which pushes the label and the combo box
        // to the right edge.
        add(new JLabel("Показать:"), new GridBagConstraints(1, 0, 1, 1, 1.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 3, 0, 5), 0, 0));

        add(filter, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0,
                GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(3, 3, 0, 5), 0, 0));

        // Table and actions panel both have weighty 1.0, so they split the free height evenly
        // while the actions panel is visible.
        add(new JScrollPane(recordLogTable), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 3, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        add(requestLogActionsPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 3, 1, 1.0, 1.0,
                GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

    }

    /**
     * Reached only from the popup menu, which is shown only when a row is selected, so the
     * selection is not null here.
     */
    private void showActionsPanel() {
        Set<RecordAction> actions = recordLogTable.getSelectedRequest().getActions();

        // A log with no recorded actions leaves the actions panel as it is rather than showing an
        // empty table.
        if (Utils.isEmptyCollection(actions)) return;

        requestLogActionsPanel.showPanel(actions);
    }

    /**
     * Fetches the port once per panel and reuses it for every later call.
     */
    private RoleService getRoleService() {
        if (roleService == null) {
            roleService = getContext().getPort(RoleService.class);
        }
        return roleService;
    }

    @Override
    protected void initActions() {
        new AbstractBGUPanel.DefaultAction(this, "refresh", "Обновить") {
            @Override
            public void actionPerformedImpl(ActionEvent actionEvent) throws Exception {
                // Reloads every log from the server and closes any open actions list, since the
                // selected row and its actions may have changed.
                recordLogTable.setData(getRoleService().searchRequestRecordLogList().getList());
                if (requestLogActionsPanel.isVisible()) {
                    requestLogActionsPanel.setVisible(false);
                }
            }
        };
        new AbstractBGUPanel.DefaultAction(this, "new", "Новая запись") {
            @Override
            public void actionPerformedImpl(ActionEvent actionEvent) throws Exception {
                new CreateUserActionsRecordDialog();
            }
        };
        new AbstractBGUPanel.DefaultAction(this, "edit", "Редактировать запись") {
            @Override
            public void actionPerformedImpl(ActionEvent actionEvent) throws Exception {
                // Does nothing when no row is selected.
                RequestRecordLog requestRecordLog = recordLogTable.getSelectedRequest();
                if (requestRecordLog != null) {
                    if (requestRecordLog.getEndRecordingTime() == null) {
                        if (ClientUtils.confirm("Завершить запись действий пользователя?", "Завершить запись")) {
                            // The recording is stopped by the log's user id, not by the log
                            // itself; the table is then reloaded to show the new end time.
                            getRoleService().stopRecordingActions(requestRecordLog.getUserId());
                            UserRightMonitoringRecordPanel.this.performAction("refresh");
                        }
                    } else {
                        // A log with an end time is final, so only a message is shown.
                        ClientUtils.showMessageDialog("Данная запись завершена и не подлежит изменению");
                    }
                }
            }
        };
        new AbstractBGUPanel.DefaultAction(this, "delete", "Удалить запись") {
            @Override
            public void actionPerformedImpl(ActionEvent actionEvent) throws Exception {
                final RequestRecordLog record = recordLogTable.getSelectedRequest();
                if (record == null) {
                    ClientUtils.showMessageDialog("Выберите запись для удаления");
                    return;
                }
                if (ClientUtils.confirmDelete(record.getTitle())) {
                    // Deletion gets its service through getWebService with argument 0 rather than
                    // through the cached role service.
                    UserRightMonitoringRecordPanel.this.getContext()
                            .getWebService(RoleService.class, 0)
                            .deleteRequestRecordLog(record);

                    UserRightMonitoringRecordPanel.this.performAction("refresh");
                }
            }
        };
    }


    /**
     * Built and shown in its constructor, so creating an instance is enough to open it; closing
     * only hides it.
     */
    private final class CreateUserActionsRecordDialog extends BGDialog {
        public CreateUserActionsRecordDialog() {
            getContentPane().setLayout(new GridBagLayout());

            // Used as size, maximum and preferred size, so pack() keeps the dialog at 500 by 300.
            final Dimension dimension = new Dimension(500, 300);

            setSize(dimension);
            setMaximumSize(dimension);
            setPreferredSize(dimension);
            setDefaultCloseOperation(WindowConstants.HIDE_ON_CLOSE);
            setTitle("Запись действий");

            add(createSettingsPanel(), new GridBagConstraints(0, 0, 1, 1, 1, 1,
                    GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

            pack();
            moveWindowToCenterScreen();
            setVisible(true);
        }

        private JPanel createSettingsPanel() {
            final JTextField title = new JTextField();
            final BGUComboBox<User> users = new BGUComboBox<>();
            // If the user list cannot be loaded, the error is shown and the combo box stays empty,
            // so Apply then reports that no user is selected.
            try {
                users.setData(getContext().getPort(UserService.class).listUsers());
            } catch (BGException e) {
                ClientUtils.showErrorMessageDialog(e);
            }

            final BGButton apply = new BGButton("Начать запись действий");
            apply.addActionListener(e -> {
                try {
                    final User selectedUser = users.getSelectedItem();
                    // Checks run in order, user first and then title, and each failure marks its
                    // own field and stops.
                    if (selectedUser == null) {
                        BGToolTip.showErrorMessage(users, "Не выбран пользователь!");
                        return;
                    }
                    if (Utils.isBlankString(title.getText())) {
                        BGToolTip.showErrorMessage(title, "Не указано название");
                        return;
                    }
                    // Starts a recording for the chosen user under the typed title, then hides the
                    // dialog and reloads the table to show the new log.
                    getRoleService().startRecordingActions(selectedUser.getId(), title.getText());
                    setVisible(false);
                    UserRightMonitoringRecordPanel.this.performAction("refresh");
                } catch (BGException ex) {
                    ClientUtils.showErrorMessageDialog(ex.getMessage());
                }
            });

            // One constraints object serves every row. GridBagLayout copies it on each add, so the
            // weighty and anchor set later apply only to the Apply button, which sinks to the
            // bottom-left.
            GridBagConstraints constraints = new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 0, 3), 0, 0);

            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(new JLabel("Укажите название"), constraints);
            panel.add(title, constraints);
            panel.add(new JLabel("Выберите пользователя"), constraints);
            panel.add(users, constraints);
            constraints.weighty = 1;
            constraints.anchor = GridBagConstraints.SOUTHWEST;
            panel.add(apply, constraints);
            return panel;
        }
    }

    /**
     * Inner class, so its toolbar action can read the outer table's selection and use the role
     * service.
     */
    private final class RequestLogActionsPanel extends JPanel {
        private final ActionsTableModel actionsTableModel;

        public RequestLogActionsPanel(ClientContext clientContext) {
            this.actionsTableModel = new ActionsTableModel(clientContext);
            setLayout(new GridBagLayout());
            setVisible(false);

            BGSwingUtilites.wrapEmptyBorder(this);

            BGToolBar toolBar =new BGToolBar();

            // Removes the selected action from the selected log, saves the log, reloads the outer
            // table and refills this table from the changed local set.
            toolBar.add(new BGUAction("remove", "Удалить действие", ClientUtils.getIcon("delete")) {
                @Override
                public void actionPerformed(ActionEvent e) {
                    try {
                        RequestRecordLog openedRecordLog = recordLogTable.getSelectedRequest();
                        // Changes the log object held by the outer table before the update is
                        // sent, so its state must be saved right after.
                        openedRecordLog.getActions().remove(actionsTableModel.getSelectedRow());
                        getRoleService().updateRequestLog(openedRecordLog);

                        recordLogTable.setData(getRoleService().searchRequestRecordLogList().getList());

                        // Refilled from the local copy of the actions because the reload above
                        // replaces the table's data with new objects.
                        actionsTableModel.setData(new ArrayList<>(openedRecordLog.getActions()));
                    } catch (BGException ex) {
                        ClientUtils.showErrorMessageDialog(ex);
                    }
                }
            });

            final BGButton hidePanel = new BGButton("Закрыть");
            hidePanel.addActionListener(e -> setVisible(false));

            final BGUTable actionsTable = new BGUTable(actionsTableModel);
            // Single selection, because the remove action works on one selected row.
            actionsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);

            add(toolBar, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));

            add(new JScrollPane(actionsTable), new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

            add(hidePanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 0.0,
                    GridBagConstraints.SOUTHEAST, GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));

        }

        /**
         * Copies the set into a list for the model, so row order follows the set's iteration
         * order.
         */
        private void showPanel(Set<RecordAction> actions) {
            actionsTableModel.setData(new ArrayList<>(actions));
            setVisible(true);
        }
    }

    /**
     * Static, so module titles are resolved from lists loaded once in its constructor and never
     * reloaded.
     */
    private static final class ActionsTableModel extends BGTableModel<RecordAction> {
        private List<BGModule> moduleList;
        private List<BGInstalledModule> pluginList;

        public ActionsTableModel(ClientContext clientContext) {
            super("Actions");
            // If loading fails, the error is shown and the lists stay null; getValueAt then falls
            // back to showing raw ids.
            try {
                ModuleService moduleService = clientContext.getWebService(ModuleService.class);
                this.moduleList = moduleService.moduleList();
                this.pluginList = moduleService.installedPluginList();
            } catch (BGException e) {
                ClientUtils.showErrorMessageDialog(e);
            }
        }

        @Override
        protected void initColumns() {
            addColumn("Описание", -1, -1, -1, "description",
                    false, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Модуль", 50, 50, -1, "moduleId",
                    true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Сервис", 150, 150, -1, "service",
                    false, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Действие", 150, 150, -1, "operation",
                    false, HorizontalAlignmentTableCellRenderer.LEFT());
        }

        /**
         * Only column 1, the module column, is computed here; every other column uses the base
         * model's property lookup. Id "0" gives "Ядро". An id containing "p" is looked up among
         * plugins: "p3" loses every "p", becomes "3", and is matched against plugin id 3. Any
         * other id is matched against the module list. With no match, the raw id string is shown.
         */
        @Override
        public Object getValueAt(RecordAction val, int column) throws BGException {
            if (column == 1) {
                String moduleName = "";
                // A null module id becomes an empty string, so the checks below never see null.
                String moduleId = Utils.maskBlank(val.getModuleId(), "");

                if ("0".equals(moduleId)) {
                    moduleName = "Ядро";
                } else if (moduleId.contains("p") && Utils.notEmptyCollection(pluginList)) {
                    String pluginId = moduleId.replace("p", "");
                    // The stripped id is parsed with Utils.parseInt, with 0 as the second
                    // argument, before being compared with the numeric plugin ids.
                    Optional<BGInstalledModule> plugin = pluginList.stream().filter(p -> p.getId()==Utils.parseInt(pluginId, 0)).findFirst();
                    return plugin.isPresent() ? plugin.get().getTitle() : moduleId;
                } else if (Utils.notEmptyCollection(moduleList)) {
                    Optional<BGModule> module = moduleList.stream().filter(m -> m.getId()==Utils.parseInt(moduleId, 0)).findFirst();
                    return module.isPresent() ? module.get().getTitle() : moduleId;
                }
                // Reached for "0", or when the needed list is empty; in the second case an empty
                // string is returned.
                return moduleName;
            }
            return super.getValueAt(val, column);
        }
    }

}
