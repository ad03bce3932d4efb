/*
 * Swing panel that lists scheduler tasks from SchedulerService, filters them by module or plugin
 * and by status, and acts on the selected rows. jbInit builds the layout, then setData fills the
 * module filter, then the "refresh" action loads the full task list and calls doFilter. doFilter
 * turns each matching task into one or more TaskTableRow objects and hands them to TaskTableModel,
 * which renders them together with TitleTableCellRenderer. A row is a plain task, a batch header,
 * or one member of a batch. Actions read the selection from the model, call the service and
 * usually refresh again.
 */
package ru.seltevo.bgbilling.kernel.task.client;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.ComboBoxItem;

import java.awt.Component;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableCellRenderer;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.task.common.bean.DependentTask;
import ru.seltevo.bgbilling.kernel.task.common.bean.LightweightTaskData;
import ru.seltevo.bgbilling.kernel.task.common.bean.TaskStatus;
import ru.seltevo.bgbilling.kernel.task.common.service.SchedulerService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;

public class SchedulerTaskPanel extends BGUPanel {
    

    private static final long serialVersionUID = 1L;

    /**
     * Module filter, filled by setData; each item's key is a string read by doFilter, where a
     * leading "p" marks a plugin id and "-1" keys become non-selectable separators.
     */
    private BGComboBox<ComboBoxItem> filterModuleComboBox = new BGComboBox<ComboBoxItem>();
    /**
     * Status filter built from statusItems; doFilter compares the selected id with task statuses,
     * and -1 turns the status filter off.
     */
    private BGComboBox<ComboBoxItem> filterStatusComboBox = new BGComboBox<ComboBoxItem>();

    private TaskTableModel taskTableModel;
    private BGUTable taskTable;

    /**
     * Last full task list returned by the service; doFilter rebuilds the table rows from it, so
     * changing a filter needs no new service call.
     */
    private List<LightweightTaskData> lightweightTaskDatas;

    private JLabel statusLabel = new JLabel();

    private SchedulerService schedulerService;

    protected List<KeyValue> modules;
    /**
     * Priority ids mapped to titles by getPriorityTitle; entry 1 (id 5) is also the fallback title
     * for any unlisted priority.
     */
    protected List<IdTitle> priorityItems =
        Arrays.asList(
                new IdTitle(1, "минимальный"),
                new IdTitle(5, "нормальный"),
                new IdTitle(10, "максимальный"));

    /**
     * Choices for the status filter; index 2 (id 1) is preselected in getFilterPanel, so the first
     * view shows only tasks with status 1.
     */
    protected List<IdTitle> statusItems =
            Arrays.asList(
                    new IdTitle(-1, "------"),
                    new IdTitle(0, "выключена"),
                    new IdTitle(1, "включена"));

    public SchedulerTaskPanel(ClientContext context) {
        super(context);
    }

    /**
     * The top row gets no vertical weight and the table row gets weight 1, so all extra height
     * goes to the table.
     */
    @Override
    protected void jbInit() throws Exception {
        setLayout(new GridBagLayout());
        add(getTopPanel(), new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        add(getTablePanel(), new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));

        addFocusListener(
                new FocusAdapter() {

                    @Override
                    public void focusGained(FocusEvent e) {
                        // Every time the panel regains focus, the task list is reloaded from the
                        // server and filtered again.
                        performAction("refresh");
                    }
                }
        );
        // Must run before the first refresh: doFilter reads the selected module item, and a
        // DefaultComboBoxModel built from a non-empty array selects its first element.
        setData();
        performAction("refresh");
    }

    private JPanel getTopPanel(){
        JPanel panel = new JPanel(new GridBagLayout());
        // The filter panel takes all extra width (weightx 1) and the status panel keeps its
        // preferred width.
        panel.add(getFilterPanel(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        panel.add(getStatusPanel(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        return panel;
    }

    private JPanel getFilterPanel(){
        // комбо бокс Модуль
        filterModuleComboBox.addActionListener(e->doFilter());
        // комбо бокс Статус
        ComboBoxItem items[] = new ComboBoxItem[statusItems.size()];
        for (int i = 0; i < statusItems.size(); i++) {
            IdTitle idTitle = statusItems.get(i);
            items[i] = new ComboBoxItem(idTitle.getId(), idTitle.getTitle());
        }
        filterStatusComboBox.setModel(new DefaultComboBoxModel<>(items));
        // Set before the status listener is added, so this preselection does not call doFilter
        // before any tasks are loaded.
        filterStatusComboBox.setSelectedIndex(2);
        filterStatusComboBox.addActionListener(e->doFilter());
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new BGTitleBorder("Фильтр"));
        panel.add(new JLabel("Модуль: "), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 3, 0), 0, 0));
        panel.add(filterModuleComboBox  , new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 3, 5), 0, 0));
        panel.add(new JLabel("Статус: ")  , new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 25, 3, 0), 0, 0));
        panel.add(filterStatusComboBox  , new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 3, 5), 0, 0));
        return panel;
    }

    private JPanel getStatusPanel(){
        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new BGTitleBorder("Статус планировщика"));
        panel.add(statusLabel, new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(3, 10, 3, 10), 0, 0));
        return panel;
    }

    /**
     * Action keys shared by the popup menu items and by the actions registered in initActions.
     */
    private static final String RUN_NOW_ACTION = "task.runnow";
    private static final String DISABLE_ENABLE_TASK_ACTION = "task.disableEnable";

    private JPanel getTablePanel() {
        JMenuItem runNowItem = new JMenuItem("Выполнить сейчас");
        runNowItem.addActionListener( e -> performAction(RUN_NOW_ACTION));

        JMenuItem enableDisableItem = new JMenuItem("Включить/Выключить задачу");
        enableDisableItem.addActionListener( e -> performAction(DISABLE_ENABLE_TASK_ACTION));

        final JPopupMenu popup = new JPopupMenu();
        popup.add(runNowItem);
        popup.add(enableDisableItem);

        taskTableModel = new TaskTableModel();
        taskTable = new BGUTable(taskTableModel);
        taskTable.setAutoRowHeight(true);
        // Multiple selection matters only to the enable/disable action, which walks all selected
        // rows; the other actions use a single selected row.
        taskTable.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

        taskTable.addMouseListener(
                new MouseAdapter() {

                    @Override
                    public void mouseClicked(MouseEvent e) {
                        if(e.getClickCount()==2 && SwingUtilities.isLeftMouseButton(e)) {
                            // A left double-click opens the editor for the selected row through
                            // the same "edit" action as elsewhere.
                            performAction("edit");
                        }
                        if(e.getButton() == MouseEvent.BUTTON3) {
                            // popup only when the clicked row is the selected one
                            if (taskTableModel.getSelectedRowIndex() == taskTable.rowAtPoint(e.getPoint()))
                                popup.show(taskTable, e.getX(), e.getY());
                        }
                    }
                }
        );
        // панель для таблицы
        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JScrollPane(taskTable), new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        return panel;
    }

    /**
     * Renders the title column: it indents batch member rows and sets the font according to row
     * kind and to whether the task has a class name.
     */
    public class TitleTableCellRenderer extends DefaultTableCellRenderer {

        private Font normal = null;
        private Font packet = null;
        private Font old = null;

        public TitleTableCellRenderer() {
            old = this.getFont().deriveFont(Font.PLAIN);
            // Both derived fonts are 5% larger than the plain one, e.g. a 12pt base gives 12.6pt
            // bold and italic fonts.
            packet = old.deriveFont(Font.BOLD).deriveFont(old.getSize2D()*1.05f);
            normal = old.deriveFont(Font.ITALIC).deriveFont(old.getSize2D()*1.05f);
        }

        @Override
        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
            TaskTableModel tableModel = (TaskTableModel)table.getModel();
            // The view row is converted to a model index so the right TaskTableRow is used even
            // when the table view is sorted.
            TaskTableRow tableRow = tableModel.getRows().get(table.convertRowIndexToModel(row));
            super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

            // Only batch member rows (isBatch with a dependent task) get a 20px left inset;
            // headers and plain tasks get 3px.
            int left = tableRow.isBatch && tableRow.dependentTask != null ? 20 : 3;
            setBorder(BorderFactory.createEmptyBorder(1, left, 1, 3));

            // Задача без класса-обработчика: заголовок пакета жирным, остальное курсивом
            setFont( (!Utils.notBlankString(tableRow.lightweightTaskData.getClassName()))
                    && (tableRow.dependentTask == null || tableRow.isBatch)
                    ? (!tableRow.isBatch || tableRow.dependentTask != null ? normal : packet )
                    : old);

            // Tracing the font expression for tasks with a blank class name: a batch header gets
            // bold, a batch member gets italic, a non-batch task without a dependent gets italic,
            // and a non-batch task with one dependent gets plain. Any row whose task has a class
            // name is plain.
            return this;
        }
    }

    /**
     * Fills the module filter from the service's module and plugin list; service failures
     * propagate as BGException out of jbInit.
     */
    private void setData() throws BGException {

        modules = getSchedulerService().getModuleAndPluginList();

        ComboBoxItem items[] = new ComboBoxItem[modules.size()];
        for (int i = 0; i < modules.size(); i++) {
            KeyValue current = modules.get(i);
            items[i] = "-1".equals(current.getKey()) ? new BGComboBox.Separator(current.getValue()) : new ComboBoxItem(current.getKey(), current.getValue());
        }
        filterModuleComboBox.setModel(new DefaultComboBoxModel<>(items));
    }

    /**
     * Fetched from the client context on first use and cached for later calls.
     */
    protected SchedulerService getSchedulerService() {
        if(schedulerService == null) {
            schedulerService = getContext().getPort(SchedulerService.class);
        }
        return schedulerService;
    }

    /**
     * Rebuilds the table rows from lightweightTaskDatas using the current filter values. A module
     * key of "p3" selects plugin 3, "7" selects module 7, and a parsed id of -2 matches every
     * task.
     */
    private void doFilter(){
        String filterValue = (String) filterModuleComboBox.getSelectedItem().getObject();
        boolean isPlugin = filterValue.startsWith("p");
        final int id = Utils.parseInt(isPlugin ? filterValue.substring(1) : filterValue);
        final int filterStatusId = Utils.parseInt((String) filterStatusComboBox.getSelectedItem().getObject(), -1);
        List<TaskTableRow> rows = new ArrayList<TaskTableRow>();
        lightweightTaskDatas.forEach(
                t -> {
                    // фильтр по модулю
                    boolean f = (id == -2);
                    // A task with module id -2 is a batch; ordinary tasks must match both the
                    // plugin flag and the id.
                    f = f || ((t.getModuleId() > -2) && (t.isPlugin() == isPlugin) && (t.getModuleId() == id));
                    // A batch matches the module filter when any of its dependent tasks matches
                    // the plugin flag and id.
                    f = f || ((t.getModuleId() == -2) && t.getDependentTasks().stream().anyMatch(dt -> (dt.isPlugin() == isPlugin) && (dt.getModuleId() == id)));
                    // фильтр по статусам
                    boolean s = (filterStatusId == -1);
                    s = s || ((t.getModuleId() > -2) && (t.getTaskStatus().getStatus() == filterStatusId));
                    // A batch passes the status filter if its own status or any dependent's status
                    // equals the filter, e.g. a disabled batch with one enabled member still shows
                    // under status 1.
                    s = s || ((t.getModuleId() == -2) && ((t.getTaskStatus().getStatus() == filterStatusId) || t.getDependentTasks().stream().anyMatch(dt -> (dt.getTaskStatus().getStatus() == filterStatusId))));

                    // применение фильтров
                    if(f && s) {
                        TaskTableRow row;
                        List<DependentTask> dependentTasks = t.getDependentTasks();
                        // A task counts as a batch only with more than one dependent task; a task
                        // with exactly one dependent gets a single row that carries that
                        // dependent.
                        boolean isBatch = dependentTasks != null && dependentTasks.size() > 1;
                        // Добавляем типовую
                        row = new TaskTableRow();
                        row.lightweightTaskData = t;
                        row.isBatch = isBatch;
                        if(dependentTasks != null && dependentTasks.size() == 1 )
                            row.dependentTask = dependentTasks.get(0);

                        // This first row has a null dependentTask when the task is a batch, which
                        // makes it the batch header.
                        rows.add(row);

                        // добавляем задачи пакета
                        if (isBatch) {
                            // One row per dependent follows the header, covering all members and
                            // not only those that matched the filters.
                            for (int i = 0; i < (dependentTasks != null ? dependentTasks.size() : 0); i++) {
                                row = new TaskTableRow();
                                row.lightweightTaskData = t;
                                row.isBatch = isBatch;
                                row.dependentTask = dependentTasks.get(i);
                                rows.add(row);
                            }
                        }

                    }
                }
        );
        // Replaces the whole table content with the rebuilt row list.
        taskTableModel.setData(rows);
    }

    /**
     * Строка таблицы задач
     */
    class TaskTableRow {
        boolean isBatch = false;
        LightweightTaskData lightweightTaskData;
        DependentTask dependentTask;
    }

    /**
     * Column identifiers set in initColumns are the keys dispatched by getValue.
     */
    class TaskTableModel extends BGTableModel<TaskTableRow> {

        public TaskTableModel() {
            super(TaskTableModel.class.getName());
        }

        @Override
        protected void initColumns() {
            addColumn("№", 40, 50, 60, "id", false).setTableCellRenderer(DecimalTableCellRenderer.INTEGER);
            addColumn("Модуль", -1, 150, 150, "moduleName", false);
            addColumn("Название задачи", 150, 200, -1, "title", false, new TitleTableCellRenderer());
            addColumn("Комментарий", 50, 100, -1, "comment");
            addColumn("Период", 160, 170, 180, "periodString").setTableCellRenderer(HorizontalAlignmentTableCellRenderer.CENTER);
            addColumn("Статус", -1, 110, 110, "taskStatus",false).setTableCellRenderer(HorizontalAlignmentTableCellRenderer.CENTER);
            addColumn("Приоритет", -1, 120, 120, "priorityTitle").setTableCellRenderer(HorizontalAlignmentTableCellRenderer.CENTER);
            addColumn("Время запуска", -1, -1, -1, "start");
        }

        @Override
        public Object getValue(TaskTableRow row, int columnIndex) throws BGException {
            String identifier = getIdentifier(columnIndex);

            // isMain is true for non-batch rows and batch headers; id, period and start time are
            // shown only on those rows, so member rows leave these columns blank.
            boolean isMain = (!row.isBatch || (row.isBatch && row.dependentTask == null));
            switch (identifier) {
            case "id":
                return isMain ? row.lightweightTaskData.getId() : "";

            case "title":
                // A batch header shows a count of all dependents, e.g. three dependents give
                // "Пакетное задание (Задач: 3)"; other rows show the dependent's title when
                // present, else the task's title.
                return (row.dependentTask == null) && (row.lightweightTaskData.getModuleId() == -2) ? "Пакетное задание (Задач: " + row.lightweightTaskData.getDependentTasks().size() + ")": ((row.dependentTask == null) ? row.lightweightTaskData.getTitle() : row.dependentTask.getTitle());

            case "periodString":
                return isMain ? TimeUtils.formatPeriod(row.lightweightTaskData.getPeriod()) : "";

            case "comment":
                return ((row.dependentTask != null) ? row.dependentTask.getComment() : row.lightweightTaskData.getComment());

            case "moduleName":
                return getModuleName(row);

            case "taskStatus":
                return getStatusTitle(row);

            case "priorityTitle":
                return getPriorityTitle(row);

            case "start":
                return (isMain) ? start(row.lightweightTaskData) : "";
            }
            // Identifiers not handled above fall back to the base model's value lookup.
            return super.getValue(row, columnIndex);
        }

        private String getModuleName(TaskTableRow row) {
            // Each of these helpers prefers the dependent task's value and turns a null into an
            // empty string.
            String result = (row.dependentTask != null) ? row.dependentTask.getModuleName() : row.lightweightTaskData.getModuleName();
            return  result != null ? result : "";
        }

        private String getStatusTitle(TaskTableRow row) {
            TaskStatus result = (row.dependentTask != null)
                    ? row.dependentTask.getTaskStatus()
                    : row.lightweightTaskData.getTaskStatus();
            return  result != null ? result.getStatusTitle() : "";
        }

        /**
         * Dependent priority 0 falls back to the task's priority. For example, dependent 0 and
         * task 10 gives "максимальный", and a value not in the list, such as 3, gives
         * "нормальный".
         */
        private String getPriorityTitle(TaskTableRow row) {
            int priority = (row.dependentTask != null)
                    ? row.dependentTask.getPriority()
                    : row.lightweightTaskData.getPriority();

            // без своего приоритета берётся приоритет задания
            if (priority == 0) { priority = row.lightweightTaskData.getPriority(); };

            for (IdTitle idTitle : priorityItems)
                if (idTitle.getId() == priority) return idTitle.getTitle();

            return priorityItems.get(1).getTitle();
        }

        /**
         * Builds a readable schedule from the packed month, day, weekday, hour and minute fields;
         * a field that unpacks to "*" is skipped. If only hours "3" and minutes "0" remain, the
         * result is "Часы: 3; Минуты: 0", and with every field "*" it is "Каждую минуту".
         */
        private String start(LightweightTaskData task) {
            String result = getTimeString(null, "Месяц", Utils.unpackValues(task.getMonth(), 1));
            result = getTimeString(result, "Дни месяца", Utils.unpackValues(task.getDay(), 1));
            result = getTimeString(result, "Дни недели", Utils.unpackValues(task.getDayOfWeek(), 1));
            result = getTimeString(result, "Часы", Utils.unpackValues(task.getHour(), 0));
            result = getTimeString(result, "Минуты", Utils.unpackValues(task.getMin(), 0));

            return result == null ? "Каждую минуту" : result;
        }

        private String getTimeString(String previous, String title, String value) {

            // A "*" value returns previous unchanged; otherwise the new part is joined to previous
            // with "; ", or stands alone when previous is null.
            String result = "*".equals(value) ? null : title + ": " + value;
            return result == null ? previous : previous == null ? result : previous + "; " + result;
        }
    }

    /**
     * Registers the panel's actions under string keys; performAction and the popup menu items run
     * them by these keys.
     */
    protected void initActions(){
        // Обновить
        new AbstractBGUPanel.DefaultAction(this, "refresh", "Обновить") {
            @Override
            public void actionPerformedImpl(ActionEvent ev) throws Exception {
                // Loads every task (null argument) and filters on the client; the label then shows
                // the service's count of active tasks.
                lightweightTaskDatas = getSchedulerService().getSchedulerTasks(null);

                doFilter();

                int runTaskCount = getSchedulerService().getActiveTaskCount();
                statusLabel.setText("В очереди " + runTaskCount + " \"тяжелых\" задач");
            }
        };

        // Новое задание
        new AbstractBGUPanel.DefaultAction(this, "new", "Новое задание") {
            @Override
            public void actionPerformedImpl(ActionEvent ev) throws Exception {
                // The editor gets an empty task and this panel as its owner.
                new TaskEditor("Добавление нового задания", new LightweightTaskData(), SchedulerTaskPanel.this).getDialog().setVisible(true);
            }
        };

        // Редактировать
        new AbstractBGUPanel.DefaultAction(this, "edit", "Редактировать задание") {

            @Override
            public void actionPerformedImpl(ActionEvent ev) throws Exception {
                // Editing always opens the whole task, even when a batch member row is selected.
                TaskTableRow selectedItem = taskTableModel.getSelectedRow();
                if(selectedItem == null) {
                    ClientUtils.showErrorMessageDialog("Выберите задание!");
                    return;
                }
                new TaskEditor("Редактор задания", selectedItem.lightweightTaskData, SchedulerTaskPanel.this).getDialog().setVisible(true);
            }
        };

        // Удалить
        new AbstractBGUPanel.DefaultAction(this, "delete", "Удалить задачу") {
            @Override
            public void actionPerformedImpl(ActionEvent ev) throws Exception {
                TaskTableRow selectedTask = taskTableModel.getSelectedRow();
                if(selectedTask != null) {
                    if(JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Вы уверены, что хотите удалить задачу планировщика?", "Подтверждение удаления", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE) == JOptionPane.YES_OPTION) {
                        // Deletes by the task id, so deleting from a member row removes the whole
                        // batch task; the list is then reloaded.
                        getSchedulerService().deleteTask(selectedTask.lightweightTaskData.getId());
                        performAction("refresh");
                    }
                } else {
                    ClientUtils.showErrorMessageDialog("Выберите задачу!");
                }
            }

        };
        // выполнить сейчас
        new AbstractBGUPanel.DefaultAction(this, RUN_NOW_ACTION, "Выполнить сейчас") {
            @Override
            public void actionPerformedImpl(ActionEvent ev) throws Exception {

                TaskTableRow selectedTask = taskTableModel.getSelectedRow();
                if(selectedTask == null) {
                    ClientUtils.showErrorMessageDialog("Выберите задачу!");
                    return;
                }
                // For a member row, a clone keeps only the selected dependent so just that one
                // runs; if none is left, null is passed to the service.
                DependentTask selectedDependentTask  = selectedTask.dependentTask;
                LightweightTaskData selectedLightweightTaskData  = selectedTask.lightweightTaskData;
                // для задачи из пакета запускается только она сама
                if(selectedTask.dependentTask != null) {
                    LightweightTaskData taskData = selectedLightweightTaskData.clone();
                    taskData.getDependentTasks().removeIf(td->!td.equals(selectedDependentTask));
                    getSchedulerService().immediateRunOneTask(taskData.getDependentTasks().size() > 0 ? taskData : null );
                }
                else  if(selectedDependentTask == null && selectedLightweightTaskData != null && Utils.notEmptyCollection(selectedLightweightTaskData.getDependentTasks())) {
                    // Batch headers and plain tasks both run the whole task with immediateRun.
                    getSchedulerService().immediateRun(selectedLightweightTaskData);
                }
                else  {
                    getSchedulerService().immediateRun(selectedLightweightTaskData);
                }
            }
        };
        // включить/выключить
        new AbstractBGUPanel.DefaultAction(this, DISABLE_ENABLE_TASK_ACTION, "Включить/Выключить задачу") {
            @Override
            public void actionPerformedImpl(ActionEvent ev) throws Exception {

                // Each selected row toggles its own status: a member row toggles its dependent,
                // any other row toggles the task, and any status other than ENABLE becomes ENABLE.
                List<TaskTableRow> selectedTasks = taskTableModel.getSelectedRows();
                if(selectedTasks != null && selectedTasks.size() > 0) {
                    for ( TaskTableRow task : selectedTasks) {
                        if(task.dependentTask != null) {
                            task.dependentTask.setTaskStatus(task.dependentTask.getTaskStatus() == TaskStatus.ENABLE ? TaskStatus.DISABLE : TaskStatus.ENABLE);
                        }
                        else {
                            task.lightweightTaskData.setTaskStatus(task.lightweightTaskData.getTaskStatus() == TaskStatus.ENABLE ? TaskStatus.DISABLE : TaskStatus.ENABLE);
                        }
                        // The whole task is sent once per selected row, so two members of the same
                        // batch update that task twice before the single refresh.
                        getSchedulerService().updateTask(task.lightweightTaskData);
                    }
                    performAction("refresh");
                } else {
                    ClientUtils.showErrorMessageDialog("Выберите задачу!");
                }
            }
        };
    }
}
