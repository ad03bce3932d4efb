/*
 * Client-side Swing screen for managing permission kits, which are named sets of actions, action
 * groups, parameter access rights, contract labels and domains. The outer panel keeps a table of
 * kits from the role service and, below it, a hidden editor that is shown when a kit is added or
 * edited. Toolbar actions read and delete kits through the role service. The editor saves through
 * the same service. After a delete or save, the code refreshes the table and publishes a
 * PermissionKitUpdateEvent on the EventBus. The editor's heavy setup runs asynchronously when it
 * is constructed, and opening the editor blocks until that setup has finished.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.admin.bgsecure.ActionsPanel;
import seltevo.billing.module.common.BGControlPanelListSelect;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.bushe.swing.event.EventBus;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.PermissionKitItem;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.UserService;
import ru.seltevo.bgbilling.kernel.contract.label.client.ContractLabelTree;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSActionGroup;
import ru.seltevo.bgbilling.kernel.module.common.bean.PermissionKit;
import ru.seltevo.bgbilling.kernel.module.common.event.PermissionKitUpdateEvent;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGButtonPanelOkCancel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.client.tree.BGCheckTreeModel;
import ru.seltevo.common.client.tree.BGUCheckTree;
import ru.seltevo.common.function.Async;
import ru.seltevo.common.model.Id;
import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;
import ru.seltevo.oss.kernel.directories.domain.common.service.DomainService;

/**
 * Stacks the kit table above the editor in one GridBagLayout; only the editor's visibility changes
 * between the two modes.
 */
public class PermissionKitPanel extends BGUPanel {
    /**
     * Only compared by name: any value other than EDITOR_PANEL hides the editor, and the table
     * itself is never hidden.
     */
    private static final String TABLE_PANEL = "tablePanel";
    private static final String EDITOR_PANEL = "editorPanel";
    private RoleService roleService;
    private KitTableModel tableModel;

    /**
     * Панель редактирования набора разрешений и ограничений.
     */
    private KitEditor kitEditor;

    /**
     * Stores the service used by every action and by the editor's save.
     */
    public PermissionKitPanel(RoleService roleService) {
        this.roleService = roleService;
    }

    @Override
    protected void jbInit() throws Exception {
        // Created before the table so its background loader starts as early as possible; the
        // constructor already begins the asynchronous setup.
        kitEditor = new KitEditor();

        setLayout(new GridBagLayout());

        tableModel = new KitTableModel();

        BGUTable kitTable = new BGUTable(tableModel);
        kitTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A left double-click on a row runs the same "edit" action as the toolbar, so both paths
        // share one code path.
        kitTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                    performAction("edit");
                }
            }
        });

        // Both children take this constraint: gridy RELATIVE places each one below the previous,
        // and weighty 1 on both makes them share vertical space when the editor is visible.
        GridBagConstraints constraints = new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 3, 3);

        add(new JScrollPane(kitTable), constraints);

        add(kitEditor, constraints);

        // Starts with the editor hidden so only the kit list is visible.
        switchVisiblePanel(TABLE_PANEL);
    }


    /**
     * Переключает видимую панель.
     * @param panel имя панели.
     */
    private void switchVisiblePanel(String panel) {
        // Passing EDITOR_PANEL shows the editor and any other name hides it, so TABLE_PANEL simply
        // means "editor hidden".
        kitEditor.setVisible(EDITOR_PANEL.equals(panel));
    }

    @Override
    protected void initActions() {
        new DefaultAction("refresh", "Обновить"){
            @Override
            public void actionPerformedImpl(ActionEvent e) throws BGException {
                // Guards against the action running before jbInit has built the model; the table
                // is replaced with the full list from the service.
                if (tableModel != null) {
                    tableModel.setData(roleService.getPermissionKitItems());
                }
            }
        };

        new DefaultAction("new", "Добавить") {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                // A null kit tells openEditor to clear every control and start a fresh
                // PermissionKit.
                kitEditor.openEditor(null);
            }
        };

        new DefaultAction("edit", "Редактировать") {
            @Override
            public void actionPerformedImpl(ActionEvent event) throws Exception {
                // The table row is only a summary; the full kit is reloaded by id before editing.
                // If the service returns null nothing opens, and failures are shown in a dialog
                // rather than propagated.
                PermissionKitItem kit = tableModel.getSelectedRow();
                if (kit != null) {
                    try {
                        Optional.ofNullable(roleService.getByKitId(kit.getId()))
                            .ifPresent(pk -> kitEditor.openEditor(pk));
                    } catch (Exception ex){
                        ClientUtils.showErrorMessageDialog(ex);
                    }
                }
            }
        };

        new DefaultAction("delete", "Удалить") {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                PermissionKitItem selectedKit = tableModel.getSelectedRow();

                if (selectedKit == null) {
                    return;
                }

                // Deletion needs up to two confirmations. The first is always asked. The second is
                // asked only when checkRoleContainsKit reports that some roles use the kit; for
                // example, a count of 3 shows "[3]" in the prompt. Cancelling either one aborts
                // without changes.
                if (ClientUtils.confirmDelete(selectedKit.getTitle())) {
                    int rolesContainsThisKit = roleService.checkRoleContainsKit(selectedKit.getId());
                    if(rolesContainsThisKit > 0 && !ClientUtils.confirm("Данный набор присутствует в ролях ["+rolesContainsThisKit+"]. Удалить?", "Удаление используемого набора")){
                        return;
                    }
                    roleService.deletePermissionKit(selectedKit.getId());
                    // Refreshes the list before publishing, so listeners see the event after this
                    // table already reflects the deletion; the event carries the kit id and 0 as
                    // its second argument.
                    performAction("refresh");
                    EventBus.publish(new PermissionKitUpdateEvent(selectedKit.getId(), 0, PermissionKitUpdateEvent.EventType.DELETE));
                }
            }
        };
    }

    /**
     * Таблица со всеми наборами.
     */
    public final class KitTableModel extends BGTableModel<PermissionKitItem>{

        /**
         * Passes the model's class name to the base table model constructor.
         */
        public KitTableModel() {
            super(KitTableModel.class.getName());
        }

        @Override
        protected void initColumns() {
            addColumnId();
            addColumn("Название", -1, 500, 800, "title", false, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Описание", -1, -1, -1, "description", false, HorizontalAlignmentTableCellRenderer.LEFT());
            // The three count columns use fixed 120-pixel widths and an integer renderer.
            addColumn("Действий", 120, 120, 120, "actionCount",  true, DecimalTableCellRenderer.INTEGER());
            addColumn("Групп действий", 120, 120, 120, "actionGroupCount",  true, DecimalTableCellRenderer.INTEGER());
            addColumn("Испол. в ролях", 120, 120, 120, "roleCount", true, DecimalTableCellRenderer.INTEGER());
        }
    }

    /**
     * Редактор наборов прав.
     */
    private final class KitEditor extends JPanel {
        /**
         * Controls shared by openEditor and save: openEditor fills them from a kit, and save
         * copies their state back into currentKit.
         */
        JTextField title = new JTextField();
        JTextArea description = new JTextArea();
        ActionsPanel actionsPanel = new ActionsPanel();
        JPanel actionGroupPanel;
        BGControlPanelListSelect listGroupActions;
        ContractParameterTableModel objectParameterTableModel;
        ContractParameterTableModel contractParameterTableModel;

        ContractLabelTree contractLabelTree;
        BGUCheckTree<Domain> domains;

        /**
         * Full list of action groups loaded in getActionGroupPanel. save uses it to turn the
         * selected ids back into group objects.
         */
        List<BGSActionGroup> bgsActionGroups;

        JComboBox<String> cellEditorComboBox = new JComboBox<>();

        /**
         * One editor instance serves columns 1 and 2 of both parameter tables. The cell holds an
         * integer, and the combo index is used as that integer. For example, a cell value of 2
         * selects the third combo item, and choosing the first item stores 0.
         */
        DefaultCellEditor cellEditor = new DefaultCellEditor(cellEditorComboBox) {
            @Override
            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
                cellEditorComboBox.setSelectedIndex(Utils.parseInt(String.valueOf(value)));
                return super.getTableCellEditorComponent(table, value, isSelected, row, column);
            }

            @Override
            public Object getCellEditorValue() {
                return cellEditorComboBox.getSelectedIndex();
            }
        };

        /**
         * Редактируемый набор.
         */
        private PermissionKit currentKit;

        /**
         * initAsync runs off the caller's thread and init follows it. openEditor calls get() so
         * that it never touches controls before both steps have completed.
         */
        private Async<Void> editorAsyncLoader;

        KitEditor(){
            setLayout(new GridBagLayout());
            BGSwingUtilites.wrapBorder(this, "Редактирование набора ограничений и разрешений");

            editorAsyncLoader = Async.of(this::initAsync).thenAccept(t -> init());
        }

        /**
         * Creates the objects that init and getTabbedPanel need: the actions tree data, both
         * parameter table models and the contract label tree.
         */
        private void initAsync() throws BGException {
            actionsPanel.init(getContext().getModule(), 0);
            actionsPanel.setData();

            objectParameterTableModel = new ContractParameterTableModel("userObjectParameterAccess");
            contractParameterTableModel = new ContractParameterTableModel("userContractParameterAccess");

            contractLabelTree = new ContractLabelTree(PermissionKitPanel.this.getContext().getPort(ContractLabelService.class, 0));
        }

        /**
         * The order of steps matters here. actionGroupPanel and domains must exist before
         * getTabbedPanel adds them as tabs. loadTableData runs last, so the parameter models get
         * their rows only after their tables have been built.
         */
        private void init() throws BGException {
            actionsPanel.repaintTree();
            actionGroupPanel = getActionGroupPanel();
            loadDomainTree();

            Domain root = PermissionKitPanel.this.getContext().getPort(DomainService.class, 0).domainTree();
            // When the service returns no domain tree, setData receives null; the root title is
            // only changed when a root exists.
            if (root != null) {root.setTitle("Домены");}
            domains.setData(root);
            domains.expand();

            BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
            // OK runs save, which hides the editor only on success. Cancel just hides the editor
            // and discards unsaved input, because openEditor reinitialises every control on the
            // next open.
            okCancel.getButtonOk().addActionListener(e -> save());
            okCancel.getButton("cancel").addActionListener(e -> switchVisiblePanel(TABLE_PANEL));


            // The general fields and the tab set share row 0 side by side. Only the tab set has
            // weightx 1, so it takes any extra width.
            add(getGeneralPanel(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 3, 0, 3), 0, 0));
            add(getTabbedPanel(), new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 3, 0, 3), 0, 0));

            // The button bar goes on the next row and spans both columns.
            add(okCancel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 0, 3), 0, 0));

            loadTableData();
        }

        /**
         * Создаёт панель с описанием, полями ввода.
         */
        private JPanel getGeneralPanel(){
            description.setLineWrap(true);
            description.setMargin(new Insets(3, 3, 3, 3));
            Dimension dimension = new Dimension(400,150);
            JScrollPane descriptionScroll = new JScrollPane(description);
            descriptionScroll.setPreferredSize(dimension);
            descriptionScroll.setMinimumSize(dimension);

            GridBagConstraints constraints = new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 0, 3), 0, 0);

            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(new JLabel("Название набора"), constraints);
            panel.add(title, constraints);
            panel.add(new JLabel("Описание набора"), constraints);
            panel.add(descriptionScroll, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 3, 0, 3), 0, 0));
            return panel;
        }

        /**
         * Создаёт панель с настраиваемыми вкладками.
         */
        private JPanel getTabbedPanel(){

            // The combo choices come from the contract parameter model but are used for both
            // tables, so both share one set of access levels.
            cellEditorComboBox.setModel(new DefaultComboBoxModel<>(contractParameterTableModel.getUserEditerItems()));

            BGUTable contractParameterTable = new BGUTable(contractParameterTableModel);
            contractParameterTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Only columns 1 and 2 get the combo editor. Given how the cell editor works, these
            // columns must hold integer indexes into the combo list.
            contractParameterTable.getColumnModel().getColumn(1).setCellEditor(cellEditor);
            contractParameterTable.getColumnModel().getColumn(2).setCellEditor(cellEditor);

            BGUTable objectParameterTable = new BGUTable(objectParameterTableModel);
            objectParameterTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            objectParameterTable.getColumnModel().getColumn(1).setCellEditor(cellEditor);
            objectParameterTable.getColumnModel().getColumn(2).setCellEditor(cellEditor);

            JTabbedPane tabbedPanel = new JTabbedPane();

            tabbedPanel.add(actionsPanel, "Действия");
            tabbedPanel.add(actionGroupPanel, "Группы действий");
            tabbedPanel.add(new JScrollPane(contractParameterTable), "Доступ к параметрам договоров");
            tabbedPanel.add(new JScrollPane(objectParameterTable), "Доступ к параметрам объектов");

            tabbedPanel.add(new JScrollPane(contractLabelTree),"Метки договора");
            tabbedPanel.add(new JScrollPane(domains), "Домены");

            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(new JLabel("Выберите составляющие набора на вкладках ниже"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 3, 0, 3), 0, 0));
            panel.add(tabbedPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 3, 0, 3), 0, 0));
            return panel;
        }

        /**
         * Called with null for a new kit, or with a kit loaded from the service. Both branches
         * reset every control, so nothing from a previously edited kit carries over.
         */
        void openEditor(PermissionKit kit){
            // Blocks until the asynchronous setup has finished, because the trees, models and
            // listGroupActions do not exist before then.
            editorAsyncLoader.get();

            currentKit = kit;
            if (currentKit == null) {
                currentKit = new PermissionKit();
            }

            if (kit == null) {
                title.setText("");
                description.setText("");
                contractLabelTree.setSelectedIds(Collections.emptyList());
                domains.setChecked(new HashSet());
                actionsPanel.setSelectedActions(Collections.emptyList());
                contractParameterTableModel.setValues(Collections.emptyList());
                objectParameterTableModel.setValues(Collections.emptyList());
                listGroupActions.setListValues("");
            } else {
                title.setText(currentKit.getTitle());
                description.setText(currentKit.getDescription());
                contractLabelTree.setSelectedIds(currentKit.getContractLabels());

                // The tree's checked set is rebuilt from the kit's domain id list as a new
                // HashSet, so repeated ids collapse into one.
                domains.setChecked(new HashSet(currentKit.getDomenIds()));

                actionsPanel.setSelectedActions(currentKit.getActions());
                contractParameterTableModel.setValues(currentKit.getPids());
                objectParameterTableModel.setValues(currentKit.getContractObjects());
                // Action groups are passed to the list control as their ids, turned into a string
                // by Utils.toString; save reads them back with Utils.toIntegerList.
                listGroupActions.setListValues(Utils.toString(currentKit.getActionGroups().stream().mapToInt(Id::getId).boxed().collect(Collectors.toList())));
            }

            switchVisiblePanel(EDITOR_PANEL);
        }

        /**
         * A blank title shows an error and returns with the editor still open and currentKit
         * partly untouched. Everything else is copied from the controls only after that check
         * passes.
         */
        void save(){
            if (currentKit == null) {
                currentKit = new PermissionKit();
            }
            if(Utils.isBlankString(title.getText())){
                ClientUtils.showErrorMessageDialog("Укажите имя набора!");
                return;
            }
            currentKit.setTitle(title.getText());
            currentKit.setDescription(description.getText());
            currentKit.setContractLabels(contractLabelTree.getSelectedIds());

            List<Id> idList = new ArrayList<>();
            for (Domain domain : domains.getSelectedItems()) {
            }

            // Domain ids are taken from the tree's checked set, so their order in the list is not
            // fixed.
            currentKit.setDomenIds(new ArrayList<>(domains.getChecked()));
            currentKit.setActions(actionsPanel.getSelectedActions());
            currentKit.setContractObjects(Utils.toList(objectParameterTableModel.getValues()));

            currentKit.setPids(Utils.toList(contractParameterTableModel.getValues()));

            // Each selected id is matched against bgsActionGroups, which was loaded when the
            // editor was built. An id missing from that list is dropped, and an id that appears
            // twice adds its group twice.
            List<Integer> items = Utils.toIntegerList(listGroupActions.getListValues());
            List<BGSActionGroup> selectedGroups = new ArrayList<>();
            for (Integer groupId :
                    items) {
                for (BGSActionGroup group :
                        bgsActionGroups) {
                    if (groupId == group.getId()) {
                        selectedGroups.add(group);
                    }
                }
            }

            currentKit.setActionGroups(selectedGroups);

            try {
                // The service returns the kit's id, which is stored so that a newly created kit
                // carries its real id in the event below. On failure an error dialog is shown, the
                // editor stays open and no refresh or event happens.
                int newId = roleService.updatePermissionKit(currentKit);
                currentKit.setId(newId);
            } catch (BGException e) {
                ClientUtils.showErrorMessageDialog(e);
                return;
            }

            performAction("refresh");

            // Published after the refresh, with the same 0 second argument that the delete action
            // uses.
            EventBus.publish(new PermissionKitUpdateEvent(currentKit.getId(), 0, PermissionKitUpdateEvent.EventType.UPDATE));

            switchVisiblePanel(TABLE_PANEL);
        }

        /**
         * Формирует дерево для отображения и редактирования доменов.
         */
        private void loadDomainTree() {
            // The tree is created here, from init, and filled with the domain hierarchy right
            // after; a node with no children gets the leaf icon and any other node the folder
            // icon.
            domains = new BGUCheckTree<>(new BGCheckTreeModel<Domain>("domains", Domain.class) {
                private Icon folder = ClientUtils.getIcon("fugue/tree");
                private Icon leaf = ClientUtils.getIcon("fugue/leaf");

                @Override
                public Icon getIcon(Domain value) {
                    return isLeaf(value) ? leaf : folder;
                }
            });
        }

        /**
         * Загружает в таблицы доступов основные данные.
         */
        private void loadTableData() {
            // Contract parameter rights come from the user service as JSON. Both defaults fall
            // back to 1 when parsing fails, and a failure here only shows a dialog, so the object
            // parameter table is still loaded.
            try {
                JSONObject parameters = getContext().getPort(UserService.class).contractParameters(0);
                contractParameterTableModel.setDefault(Utils.parseInteger(parameters.getString("userDefaultRead"), 1), Utils.parseInteger(parameters.getString("userDefaultWrite"), 1));
                contractParameterTableModel.setData(parameters.getJSONArray("contractParameters"));
            } catch (BGException e) {
                ClientUtils.showErrorMessageDialog(e);
            }

            // Object parameter rows are loaded by an XML request to the contract.object module.
            // Their defaults and rows are read from the first table element only when checkStatus
            // accepts the response.
            Async<Document> paramTable = Async.of(() -> {
                Request request = new Request();
                request.setModule("contract.object");
                request.setAction("ParamTable");
                return TransferManager.getDocument(request);
            });

            if (ClientUtils.checkStatus(paramTable.get())) {
                Element tableElement = XMLUtils.selectElement(paramTable.get(), "//table");
                objectParameterTableModel.setDefault(Utils.parseInteger(tableElement.getAttribute("groupDefaultRead"), 1), Utils.parseInteger(tableElement.getAttribute("groupDefaultWrite"), 1));
                objectParameterTableModel.setData(XMLUtils.selectElements(tableElement, "data/row"));
            }
        }

        /**
         * Формирует панель для отображения и выбора групп действий.
         */
        private JPanel getActionGroupPanel() throws BGException {

            // Loads the action groups once, keeps them in bgsActionGroups for save, and fills the
            // selection list from them.
            JPanel panel = new JPanel(new GridBagLayout());
            listGroupActions = new BGControlPanelListSelect();

            bgsActionGroups = roleService.getBGSActionGroups();

            ClientUtils.buildList(listGroupActions.getList(), bgsActionGroups);

            panel.add(listGroupActions, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            return panel;
        }
    }
}
