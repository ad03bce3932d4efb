/*
 * Lists permission kits and edits them in an editor stacked under the table, which is shown only
 * while a kit is open. Double-clicking a row or the "edit" action loads the full kit through
 * RoleService and opens the editor. Saving writes the kit back and refreshes the table, and the
 * "delete" action removes the selected kit and refreshes. After a save or a delete the panel
 * publishes a PermissionKitUpdateEvent on the EventBus. The editor builds its heavy parts in a
 * background chain (initAsync, then init), and openEditor waits on that chain before it touches
 * any of those fields.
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
import ru.seltevo.bgbilling.client.common.ClientContext;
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
 * The table and the editor share one GridBagLayout column. Only the editor's visibility is
 * toggled, so the table stays on screen under an open editor.
 */
public class PermissionKitPanel extends BGUPanel {
    private static final String TABLE_PANEL = "tablePanel";
    private static final String EDITOR_PANEL = "editorPanel";

    /**
     * Backs every read and write of kits: listing, loading, role-usage checks, saving, deleting,
     * and loading the action-group catalogue.
     */
    private RoleService roleService;
    private KitTableModel tableModel;
    private KitEditor kitEditor;

    public PermissionKitPanel(RoleService roleService) {
        this.roleService = roleService;
    }

    @Override
    protected void jbInit() throws Exception {
        // Created before the table model. Its constructor starts the asynchronous loading chain,
        // so loading runs while the rest of the panel is assembled.
        this.kitEditor = new KitEditor();

        setLayout(new GridBagLayout());

        this.tableModel = new KitTableModel();

        BGUTable kitTable = new BGUTable(tableModel);
        kitTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        kitTable.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // Only a left double-click opens the editor. A single click just changes the
                // selection, which is limited to one row.
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                    performAction("edit");
                }
            }
        });

        // gridy is RELATIVE, so each add goes into the next row: table first, editor below. Both
        // get weight 1 and BOTH fill and share the extra space.
        GridBagConstraints c = new GridBagConstraints(0,
                GridBagConstraints.RELATIVE,
                1, 1,
                1, 1,
                GridBagConstraints.WEST,
                GridBagConstraints.BOTH,
                new Insets(3, 3, 3, 3),
                3, 3
        );

        add(new JScrollPane(kitTable), c);
        add(kitEditor, c);
        // Hides the editor at startup. Any name other than EDITOR_PANEL hides it.
        switchVisiblePanel(TABLE_PANEL);
    }

    private void switchVisiblePanel(String panel) {
        // Only the editor's visibility is set; the table scroll pane is never hidden.
        kitEditor.setVisible(EDITOR_PANEL.equals(panel));
    }

    @Override
    protected void initActions() {
        new DefaultAction(this, "refresh", "Обновить") {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws BGException {
                // Skips the reload if the action fires before jbInit has built the model.
                if (tableModel != null) {
                    PermissionKitPanel.this.tableModel.setData(roleService.getPermissionKitItems());
                }
            }
        };

        new DefaultAction(this, "new", "Добавить") {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                kitEditor.openEditor(null);
            }
        };

        new DefaultAction(this, "edit", "Редактировать") {
            // Row data is only a summary. The full kit is fetched by id, and a null result opens
            // nothing.
            public void actionPerformedImpl(ActionEvent event) throws Exception {
                PermissionKitItem kit = tableModel.getSelectedRow();
                if (kit != null) {
                    try {
                        Optional.ofNullable(roleService.getByKitId(kit.getId()))
                                .ifPresent(pk -> kitEditor.openEditor(pk));
                    } catch (Exception ex) {
                        ClientUtils.showErrorMessageDialog(ex);
                    }
                }
            }
        };

        new DefaultAction(this, "delete", "Удалить") {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                PermissionKitItem selectedKit = tableModel.getSelectedRow();
                // A first confirmation covers the plain delete. A second one follows only if roles
                // still use the kit.
                if (selectedKit != null && ClientUtils.confirmDelete(selectedKit.getTitle())) {
                    int rolesContainsThisKit = roleService.checkRoleContainsKit(selectedKit.getId());
                    // checkRoleContainsKit returns a count of roles. For example, 3 gives the
                    // message "[3]". Declining the second prompt cancels the whole delete.
                    if (rolesContainsThisKit > 0) {
                        if (!ClientUtils.confirm("Данный набор присутствует в ролях ["
                                + rolesContainsThisKit +  "]. Удалить?", "Удаление используемого набора")) {
                            return;
                        }
                    }
                    roleService.deletePermissionKit(selectedKit.getId());
                    performAction("refresh");
                    // Other listeners learn the kit is gone. The event carries the kit id, a 0,
                    // and the DELETE type.
                    EventBus.publish(
                            new PermissionKitUpdateEvent(selectedKit.getId(), 0, PermissionKitUpdateEvent.EventType.DELETE)
                    );
                }
            }
        };
    }

    /**
     * Table model for the summary rows. Besides id, title and description, it shows integer counts
     * of actions, action groups and using roles.
     */
    public final class KitTableModel extends BGTableModel<PermissionKitItem> {
        public KitTableModel() {
            super(KitTableModel.class.getName());
        }

        @Override
        protected void initColumns() {
            addColumnId();
            addColumn("Название", -1, 500, 800, "title", false, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Описание", -1, -1, -1, "description", false, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Действий", 120, 120, 120, "actionCount", true, DecimalTableCellRenderer.INTEGER());
            addColumn("Групп действий", 120, 120, 120, "actionGroupCount", true, DecimalTableCellRenderer.INTEGER());
            addColumn("Испол. в ролях", 120, 120, 120, "roleCount", true, DecimalTableCellRenderer.INTEGER());
        }
    }

    /**
     * Editor for one kit. It holds the general fields plus tabs for actions, action groups,
     * parameter access, contract labels and domains.
     */
    private final class KitEditor extends JPanel {
        JTextField title = new JTextField();
        JTextArea description = new JTextArea();
        ActionsPanel actionsPanel = new ActionsPanel();
        JPanel actionGroupPanel;
        BGControlPanelListSelect listGroupActions;

        /**
         * Both parameter tables use ContractParameterTableModel but are filled from different
         * sources in loadTableData.
         */
        ContractParameterTableModel objectParameterTableModel;
        ContractParameterTableModel contractParameterTableModel;

        ContractLabelTree contractLabelTree;
        BGUCheckTree<Domain> domains;

        /**
         * Catalogue loaded in getActionGroupPanel. save maps selected ids back to these objects.
         */
        List<BGSActionGroup> bgsActionGroups;

        /**
         * Shared by columns 1 and 2 of both parameter tables. Its items come from the contract
         * parameter model, so all four columns offer the same choices.
         */
        JComboBox<String> cellEditorComboBox = new JComboBox<>();
        DefaultCellEditor cellEditor = new DefaultCellEditor(cellEditorComboBox) {
            @Override
            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int column) {
                // The cell stores the option's index, not its text. A value of 2 selects the third
                // item, and the value is parsed from its string form.
                cellEditorComboBox.setSelectedIndex(Utils.parseInt(String.valueOf(value)));

                return super.getTableCellEditorComponent(table, value, isSelected, row, column);
            }

            @Override
            public Object getCellEditorValue() {
                // Returns the chosen index as the new cell value. Picking the first item stores 0.
                return cellEditorComboBox.getSelectedIndex();
            }
        };

        /**
         * The kit in the editor. A new PermissionKit stands in when adding, and save puts the id
         * from the server into it.
         */
        private PermissionKit currentKit;

        /**
         * Chain of initAsync then init. openEditor waits on it, so nothing below is used before it
         * is built.
         */
        private Async<Void> editorAsyncLoader;

        KitEditor() {
            setLayout(new GridBagLayout());
            BGSwingUtilites.wrapBorder(this, "Редактирование набора ограничений и разрешений");

            initEditor();
        }

        private void initEditor() {
            // init runs only after initAsync finishes, because it uses the parameter models and
            // label tree made there.
            editorAsyncLoader = Async.of(this::initAsync)
                    .thenAccept(v -> init());
        }

        /**
         * Builds the parts that call the server or module: the actions tree, both parameter models
         * and the contract label tree.
         */
        private void initAsync() throws BGException {
            actionsPanel.init(((ClientContext) getContext()).getModule(), 0);
            actionsPanel.setData();

            this.objectParameterTableModel = new ContractParameterTableModel("userObjectParameterAccess");
            this.contractParameterTableModel = new ContractParameterTableModel("userContractParameterAccess");

            contractLabelTree = new ContractLabelTree(((ClientContext) getContext()).getPort(ContractLabelService.class, 0));
        }

        /**
         * Second stage. It lays out the editor from the parts initAsync made, loads the action
         * groups and domains, then fills the parameter tables.
         */
        private void init() throws BGException {
            actionsPanel.repaintTree();
            this.actionGroupPanel = getActionGroupPanel();
            this.loadDomainTree();

            Domain root = ((ClientContext) getContext()).getPort(DomainService.class, 0).domainTree();
            // The domain tree root is renamed for display only when the service returns one.
            // setData is called with the result either way.
            if (root != null) {
                root.setTitle("Домены");
            }

            this.domains.setData(root);
            domains.expand();

            BGButtonPanelOkCancel okCancel = new BGButtonPanelOkCancel();
            okCancel.getButtonOk().addActionListener(e -> save());
            // Cancel only hides the editor and keeps the typed values. The next openEditor
            // overwrites every field.
            okCancel.getButton("cancel").addActionListener(e -> switchVisiblePanel(TABLE_PANEL));

            // gridx -1 places the general and tab panels side by side. Only the tabs get
            // horizontal weight, so they take the extra width.
            this.add(getGeneralPanel(),         new GridBagConstraints(-1, 0, 1, 1, 0, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 3, 0, 3), 0, 0));
            this.add(getTabbedPanel(),          new GridBagConstraints(-1, 0, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 3, 0, 3), 0, 0));
            // The button row sits in the next row and spans both columns.
            this.add(okCancel,                  new GridBagConstraints(0, -1, 2, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 0, 3), 0, 0));

            loadTableData();
        }

        private JPanel getGeneralPanel() {
            description.setLineWrap(true);
            description.setMargin(new Insets(3, 3, 3, 3));
            // Preferred and minimum size match, so the description box keeps 400x150 when the
            // layout is squeezed.
            Dimension dimension = new Dimension(400, 150);
            JScrollPane descriptionScroll = new JScrollPane(description);
            descriptionScroll.setPreferredSize(dimension);
            descriptionScroll.setMinimumSize(dimension);

            GridBagConstraints constraints = new GridBagConstraints(0, -1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(3, 3, 0, 3), 0, 0);
            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(new JLabel("Название набора"), constraints);
            panel.add(title, constraints);
            panel.add(new JLabel("Описание набора"), constraints);
            panel.add(descriptionScroll, new GridBagConstraints(0, -1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 3, 0, 3), 0, 0));

            return panel;
        }

        private JPanel getTabbedPanel() {
            // The combo items must be set before the tables are used, because cellEditor shows an
            // index into this list.
            cellEditorComboBox.setModel(new DefaultComboBoxModel<>(contractParameterTableModel.getUserEditerItems()));
            BGUTable contractParameterTable = new BGUTable(contractParameterTableModel);
            contractParameterTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            // Columns 1 and 2 hold the read and write access levels and are edited through the
            // shared index combo.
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
            tabbedPanel.add(new JScrollPane(contractLabelTree), "Метки договора");
            tabbedPanel.add(new JScrollPane(domains), "Домены");

            JPanel panel = new JPanel(new GridBagLayout());
            panel.add(new JLabel("Выберите составляющие набора на вкладках ниже"),
                    new GridBagConstraints(0, -1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 3, 0, 3), 0, 0)
            );
            panel.add(tabbedPanel,
                    new GridBagConstraints(0, -1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(3, 3, 0, 3), 0, 0)
            );

            return panel;
        }


        void openEditor(final PermissionKit kit) {
            // Blocks until both loading stages are done. Without it, listGroupActions or
            // contractLabelTree could still be null here.
            editorAsyncLoader.get();

            currentKit = kit;
            if (currentKit == null) {
                currentKit = new PermissionKit();
            }

            // The branch tests the argument, not currentKit, so a new kit always starts from
            // cleared fields.
            if(kit == null) {
                title.setText("");
                description.setText("");
                contractLabelTree.setSelectedIds(Collections.emptyList());
                domains.setChecked(new HashSet<>());
                actionsPanel.setSelectedActions(Collections.emptyList());
                contractParameterTableModel.setValues(Collections.emptyList());
                objectParameterTableModel.setValues(Collections.emptyList());
                listGroupActions.setListValues("");
            }
            else {
                title.setText(currentKit.getTitle());
                description.setText(currentKit.getDescription());
                contractLabelTree.setSelectedIds(currentKit.getContractLabels());
                domains.setChecked(new HashSet<>(currentKit.getDomenIds()));
                actionsPanel.setSelectedActions(currentKit.getActions());
                contractParameterTableModel.setValues(currentKit.getPids());
                objectParameterTableModel.setValues(currentKit.getContractObjects());
                // Action groups are shown by id. For groups 3 and 7 the list control gets
                // Utils.toString of [3, 7].
                listGroupActions.setListValues(Utils.toString(currentKit.getActionGroups().stream().mapToInt(Id::getId).boxed().collect(Collectors.toList())));
            }

            switchVisiblePanel(EDITOR_PANEL);
        }

        void save() {
            // Guards a save before any open. openEditor always sets currentKit first.
            if(currentKit == null) {
                currentKit = new PermissionKit();
            }

            // A blank title stops the save with an error, and the editor stays open with nothing
            // sent.
            if (Utils.isBlankString(title.getText())) {
                ClientUtils.showErrorMessageDialog("Укажите имя набора!");
                return;
            }

            currentKit.setTitle(title.getText());
            currentKit.setDescription(description.getText());
            currentKit.setContractLabels(contractLabelTree.getSelectedIds());

            List<Domain> checkedDomain = new ArrayList<>();
            for(Domain d : domains.getSelectedItems()) {
                if(d == null) {
                    continue;
                }
            }
            // Domain ids are taken from the checked set of the domain tree.
            currentKit.setDomenIds(new ArrayList<>(domains.getChecked()));

            currentKit.setActions(actionsPanel.getSelectedActions());
            currentKit.setContractObjects(Utils.toList(objectParameterTableModel.getValues()));
            currentKit.setPids(Utils.toList(contractParameterTableModel.getValues()));

            List<Integer> items = Utils.toIntegerList(listGroupActions.getListValues());
            List<BGSActionGroup> selectedGroups = new ArrayList<>();
            // Each selected id is matched against the catalogue from getActionGroupPanel. Ids
            // missing from it are dropped, and a repeated id adds the group again.
            for (Integer groupId : items) {
                for (BGSActionGroup group : bgsActionGroups) {
                    if (groupId == group.getId()) {
                        selectedGroups.add(group);
                    }
                }
            }
            currentKit.setActionGroups(selectedGroups);

            try {
                // The returned id is stored so the event below, and any later save in this
                // session, use the server's id. This matters for a kit that had none.
                int newId = roleService.updatePermissionKit(currentKit);
                currentKit.setId(newId);
            } catch (BGException ex) {
                // On failure the editor stays open with its values, and no refresh or event is
                // sent.
                ClientUtils.showErrorMessageDialog(ex);
                return;
            }

            // Refresh comes before the event, so the table already shows the saved kit when
            // listeners run. The editor is hidden last.
            performAction("refresh");
            EventBus.publish(
                    new PermissionKitUpdateEvent(currentKit.getId(), 0, PermissionKitUpdateEvent.EventType.UPDATE)
            );
            switchVisiblePanel(TABLE_PANEL);
        }

        private void loadDomainTree() {
            // Tree of domains with checkboxes. Leaf nodes get the leaf icon and all others the
            // folder icon.
            domains = new BGUCheckTree<>(new BGCheckTreeModel<Domain>("domains", Domain.class) {
                private Icon folder = ClientUtils.getIcon("fugue/tree");
                private Icon leaf = ClientUtils.getIcon("fugue/leaf");

                @Override
                public Icon getIcon(Domain value) {
                    return isLeaf(value) ? leaf : folder;
                }
            });
        }

        private void loadTableData(){
            try {
                JSONObject parameters = ((ClientContext)getContext()).getPort(UserService.class)
                        .contractParameters(0);
                // Default read and write levels come from the JSON strings, with 1 passed as the
                // fallback value for each.
                contractParameterTableModel.setDefault(Utils.parseInteger(parameters.getString("userDefaultRead"), 1), Utils.parseInteger(parameters.getString("userDefaultWrite"), 1));
                contractParameterTableModel.setData(parameters.getJSONArray("contractParameters"));
            } catch (BGException e) {
                ClientUtils.showErrorMessageDialog(e);
            }

            // Object parameter access is read as an XML document from the contract.object module's
            // ParamTable action.
            Async<Document> paramTable = Async.of(() -> {
                Request request = new Request();
                request.setModule("contract.object");
                request.setAction("ParamTable");
                return TransferManager.getDocument(request);
            });

            // Only a document that passes checkStatus fills the table. Otherwise the object table
            // keeps whatever it had.
            if (ClientUtils.checkStatus(paramTable.get())) {
                final Element tableElement = XMLUtils.selectElement(paramTable.get(), "//table");
                // Defaults are read from the attributes of the first table element, with 1 passed
                // as the fallback. Rows come from its data/row children.
                objectParameterTableModel.setDefault(
                        Utils.parseInteger(tableElement.getAttribute("groupDefaultRead"), 1),
                        Utils.parseInteger(tableElement.getAttribute("groupDefaultWrite"), 1)
                );
                objectParameterTableModel.setData(XMLUtils.selectElements(tableElement, "data/row"));
            }
        }

        /**
         * Builds the list of all action groups from RoleService and keeps the list in
         * bgsActionGroups for save.
         */
        private JPanel getActionGroupPanel() throws BGException {
            JPanel panel = new JPanel(new GridBagLayout());

            listGroupActions = new BGControlPanelListSelect();

            bgsActionGroups = PermissionKitPanel.this.roleService.getBGSActionGroups();
            ClientUtils.buildList(listGroupActions.getList(), bgsActionGroups);

            panel.add(listGroupActions, new GridBagConstraints(0, 0, 1, 1, 1, 1,
                    GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
            return panel;
        }
    }
}
