/*
 * Swing panel that lists the tariff variables of one tariff plan and lets the user add, edit (also
 * by double click) and delete them through TariffService. Each action that changes data calls the
 * service and then always reloads the table through loadTariffVars, even when the call failed. The
 * first successful load also fills the shared modules list, which feeds both the editor's module
 * combo and the table's module column. The add and edit actions show a VarEditor and read its data
 * right after; null data means the user cancelled, so nothing is saved. The plan id must be set
 * before loading or adding.
 */
package ru.seltevo.bgbilling.kernel.tariff.client;

import java.awt.CardLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGToolBar;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.service.ModuleService;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVar;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarType;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.common.client.BGOptionPane;
import ru.seltevo.common.client.BGUAction;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;

public class TariffVarsPanel extends BGUPanel {
    /**
     * Plan whose variables are queried and which new variables are bound to; stays 0 until
     * setTariffPlanId is called.
     */
    private int tariffPlanId = 0;
    private TariffService tariffService;
    private VarsTableModel tableModel = new VarsTableModel();
    /**
     * Module cache filled once by loadTariffVars and read by VarEditor and VarsTableModel; while
     * empty, the editor offers only the id 0 entry and every row shows the fallback module title.
     */
    private List<BGModule> modules = new ArrayList<>();

    public TariffVarsPanel(TariffService tariffService) {
        this.tariffService = tariffService;
    }

    @Override
    protected void jbInit() throws Exception {
        BGUTable table = new BGUTable(tableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A left double click runs the same shared edit action as the toolbar button.
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
                    // A null event is passed because editAction never reads its argument.
                    editAction.actionPerformed(null);
                }
            }
        });

        setLayout(new GridBagLayout());
        add(getToolBar(), new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.WEST,
                GridBagConstraints.NONE, new Insets(3, 3, 3, 3), 0, 0));
        add(new JScrollPane(table), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 3, 3, 3), 0, 0));
    }

    private BGToolBar getToolBar() {
        BGToolBar toolBar = new BGToolBar(true);
        toolBar.add(new BGUAction("add", "Новая тарифная переменной", ClientUtils.getIcon("add")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // Only the plan id is set, so the editor sees a bean it treats as new and enables
                // the module and type combos (it checks id < 1).
                TariffVar tariffVar = new TariffVar();
                tariffVar.setTariffPlanId(tariffPlanId);
                VarEditor editor = new VarEditor("Новая тарифная переменной", tariffVar);

                editor.getDialog().setVisible(true);
                // doCancel nulls the editor data, so a cancelled dialog skips the save and the
                // reload.
                if (editor.getData() != null) {
                    try {
                        // A failed save only shows the error; the reload below still runs and
                        // restores the table from the server.
                        tariffService.tariffVarUpdate(editor.getData());
                    } catch (BGException ex) {
                        ClientUtils.showErrorMessageDialog(ex);
                    }
                    loadTariffVars();
                }
            }
        });
        toolBar.add(Box.createHorizontalStrut(5));
        toolBar.add(editAction);
        toolBar.add(Box.createHorizontalStrut(5));
        toolBar.add(new BGUAction("delete", "Удаление тарифной переменной", ClientUtils.getIcon("delete")) {
            @Override
            public void actionPerformed(ActionEvent e) {
                // getSelectedRow returns null when no row is selected, so the delete call is never
                // made without a selection.
                TariffVar tariffVar = tableModel.getSelectedRow();
                if (tariffVar == null) {
                    ClientUtils.showErrorMessageDialog("Выберите строку для удаления");
                    return;
                }
                if (ClientUtils.confirmDelete(tariffVar.getTitle())) {
                    try {
                        tariffService.tariffVarDelete(tariffVar.getId());
                    } catch (BGException ex) {
                        ClientUtils.showErrorMessageDialog(ex);
                    }
                    loadTariffVars();
                }
            }
        });
        return toolBar;

    }

    /**
     * Replaces all rows of the table model with the given list.
     */
    public void setData(List<TariffVar> tatiffVars) {
        tableModel.setData(tatiffVars);
    }

    public void loadTariffVars() {
        try {
            // Queries by a single-element list holding the current plan id.
            setData(tariffService.tariffVars(null, Arrays.asList(tariffPlanId)));
            // Modules are fetched only on the first call; later reloads reuse the cached list.
            if (modules.isEmpty()) {
                modules.addAll(
                        getContext().getPort(ModuleService.class, 0).moduleList());
            }
        } catch (BGException ex) {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    BGUAction editAction = new BGUAction("edit", "Редактировнаие тарифной переменной",
            ClientUtils.getIcon("edit")) {
        @Override
        public void actionPerformed(ActionEvent e) {

            // The selected bean itself is handed to the editor, and doApply writes the edited
            // fields into it before the save.
            TariffVar tariffVar = tableModel.getSelectedRow();
            if (tariffVar == null) {
                ClientUtils.showErrorMessageDialog("Выберите строку для редактирования");
                return;
            }

            VarEditor editor = new VarEditor("Редактирование тарифной переменной", tariffVar);
            editor.getDialog().setVisible(true);
            if (editor.getData() != null) {
                try {
                    tariffService.tariffVarUpdate(editor.getData());
                } catch (BGException ex) {
                    ClientUtils.showErrorMessageDialog(ex);
                }
                loadTariffVars();
            }
        }
    };

    public void setTariffPlanId(int tariffPlanId) {
        this.tariffPlanId = tariffPlanId;
    }

    /**
     * Editor dialog for one TariffVar: the module choice rebuilds the type list, and the type
     * choice picks which default value field is shown.
     */
    private class VarEditor extends BGEditorDialog<TariffVar> {
        private BGUComboBox<IdTitle> module = new BGUComboBox<>();
        private BGUComboBox<TariffVarType> varType = new BGUComboBox<>();
        private BGUComboBox<IdTitle> varListDefault = new BGUComboBox<>();
        private JTextField varTitle = new JTextField(30);
        private JTextField varDefault = new JTextField(30);

        /**
         * Module choices for this editor: the id 0 "any" entry first, then one entry per cached
         * module.
         */
        private List<IdTitle> moduleItems = new ArrayList<>();

        public VarEditor(String title, TariffVar data) {
            super(title, data);
            moduleItems.addAll(Arrays.asList(new IdTitle(0, "Любой")));
            modules.forEach(bgModule -> {
                moduleItems.add(new IdTitle(bgModule.getId(), bgModule.getTitle()));
            });
            // Both default value inputs start hidden; the type listener shows the right one
            // through the card layout.
            varDefault.setVisible(false);
            varListDefault.setVisible(false);
        }

        @Override
        public void doDialogPanel() {
            // Cards are named "text" and "list" because the type listener calls show with the
            // type's getType() string.
            CardLayout cardLayout = new CardLayout();
            JPanel varDefaultPanel = new JPanel(cardLayout);
            varDefaultPanel.add(varDefault, "text");
            varDefaultPanel.add(varListDefault, "list");
            int gridy = 0;

            panel.add(new JLabel("Модуль:"), new GridBagConstraints(0, gridy, 1, 1, 0, 0,
                    GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            panel.add(module, new GridBagConstraints(1, gridy++, 1, 1, 0, 0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

            panel.add(new JLabel("Тип:"), new GridBagConstraints(0, gridy, 1, 1, 0, 0,
                    GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            panel.add(varType, new GridBagConstraints(1, gridy++, 1, 1, 0, 0, GridBagConstraints.WEST,
                    GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));

            panel.add(new JLabel("Имя:"), new GridBagConstraints(0, gridy, 1, 1, 0, 0,
                    GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            panel.add(varTitle, new GridBagConstraints(1, gridy++, 1, 1, 0, 0, GridBagConstraints.WEST,
                    GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

            panel.add(new JLabel("Значение по умолчанию:"), new GridBagConstraints(0, gridy, 1, 1, 0, 0,
                    GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 5, 5, 5), 0, 0));
            panel.add(varDefaultPanel, new GridBagConstraints(1, gridy++, 1, 1, 1, 0.0,
                    GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

            // True for beans with id below 1, i.e. new variables; module and type are locked when
            // an existing variable is edited.
            boolean edit = data.getId() < 1;

            module.setData(moduleItems);
            module.setEnabled(edit);
            // Each module selection rebuilds the allowed types for that module.
            module.addItemListener(e -> {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    setVarTypeItems();
                }
            });
            // Clearing the selection first makes the next setSelectedItem fire a SELECTED event
            // even when that item was already selected, so setVarTypeItems always runs once here.
            module.setSelectedIndex(-1);
            // Picks the entry whose id equals the bean's module id, or the "any" entry; e.g.
            // module id 5 with no cached module 5 falls back to id 0.
            module.setSelectedItem(moduleItems.stream()
                    .filter(moduleItem -> moduleItem.getId() == data.getModuleId())
                    .findFirst().orElse(moduleItems.get(0)));

            varType.setEnabled(edit);
            // Registered after the type list is filled by the module selection above, so only the
            // explicit selection below or a user choice triggers it.
            varType.addItemListener(e -> {
                if (e.getStateChange() == ItemEvent.SELECTED) {
                    String type = varType.getSelectedItem().getType();
                    cardLayout.show(varDefaultPanel, type);
                    // List defaults depend on both module and type code, so they are reloaded on
                    // every selection of a list type.
                    if ("list".equals(type)) {
                        setVarListItems();
                    }
                }
            });
            // A new variable has no type, so nothing is selected and no default card is shown
            // until the user picks one.
            if (data.getType() != null) {
                varType.setSelectedItem(data.getType());
            }

            varTitle.setText(data.getTitle());
            varDefault.setText(data.getDefaultValue());
        }

        /**
         * Loads the choices for the list default combo; on failure it shows the error and leaves
         * the combo as it was.
         */
        private void setVarListItems() {
            int moduleId = module.getSelectedItem().getId();
            String varTypeCode = varType.getSelectedItem().getCode();
            try {
                varListDefault.setData(tariffService.tariffVarListItems(moduleId, varTypeCode));
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        }

        /**
         * Keeps each TariffVarType that has no module names or whose module names include the name
         * of the selected module. For the id 0 "any" entry no cached module usually matches, so
         * the name is null and mostly types without module names remain.
         */
        private void setVarTypeItems() {
            int moduleId = module.getSelectedItem().getId();
            List<TariffVarType> tariffVarTypes = new ArrayList<>();
            Arrays.asList(TariffVarType.values()).forEach(varTypeItem -> {
                // The lookup depends only on moduleId, so every iteration finds the same module.
                BGModule bgModule = modules.stream()
                        .filter(module -> module.getId() == moduleId)
                        .findFirst().orElse(null);
                String moduleName = bgModule != null ? bgModule.getName() : null;

                if (varTypeItem.getModuleName() == null
                        || Arrays.asList(varTypeItem.getModuleName()).contains(moduleName)) {
                    tariffVarTypes.add(varTypeItem);
                }
            });
            varType.setData(tariffVarTypes);
        }

        @Override
        public boolean doApply() throws Exception {
            // A cost default must parse as a BigDecimal and match its own text at scale 2 or scale
            // 0: "12.50" and "12" pass, while "12.5" (becomes "12.50" / "13") and "12.345" fail.
            // Empty or non-numeric text throws and is caught below.
            if (varType.getSelectedItem().equals(TariffVarType.COST)) {
                try {
                    String text = varDefault.getText();
                    BigDecimal bigDecimal = new BigDecimal(text);
                    if (!bigDecimal.setScale(2, RoundingMode.HALF_UP).toString().equals(text)
                            && !bigDecimal.setScale(0, RoundingMode.HALF_UP).toString().equals(text)) {
                        // Thrown only to reach the shared error branch in the catch.
                        throw new BGException("");
                    }
                } catch (Exception e) {
                    ClientUtils.showErrorMessageDialog("Ошибка при вводе значения по умолчанию");
                    return false;
                }
            } else if ("long".equals(varType.getSelectedItem().getType())) {
                String text = varDefault.getText();
                // Only digits are accepted, so a sign or decimal point is rejected, while empty
                // text passes because of the * quantifier.
                if (!text.matches("^\\d*$")) {
                    ClientUtils.showErrorMessageDialog(
                            "Ошибка при вводе значения по умолчанию, должно быть число");
                    return false;
                }
            }
            // The bean is changed only after validation passes; every false return above leaves it
            // untouched.
            data.setType(varType.getSelectedItem());
            data.setModuleId(module.getSelectedItem().getId());
            data.setTitle(varTitle.getText().trim());

            if ("list".equals(varType.getSelectedItem().getType())) {
                IdTitle selectedItem = varListDefault.getSelectedItem();
                // List defaults are stored as "id:title", e.g. id 7 with title Base gives
                // "7:Base", which the table model turns back into a readable form.
                data.setDefaultValue(selectedItem.getId() + ":" + selectedItem.getTitle());
            } else {
                data.setDefaultValue(varDefault.getText().trim());
            }
            return true;
        }

        @Override
        protected BGOptionPane getBGOptionPane() {
            // Cancelling nulls the editor data, which the add and edit actions use as the signal
            // to skip saving.
            return new BGOptionPane(panel, title) {
                @Override
                protected void doCancel() {
                    VarEditor.this.data = null;
                }
            };
        }
    }

    class VarsTableModel extends BGTableModel<TariffVar> {
        public VarsTableModel() {
            super(VarsTableModel.class.getName());
        }

        @Override
        protected void initColumns() {
            // Column identifiers here must match the cases handled in getValue; unhandled ones
            // fall back to the superclass.
            addColumn("Модуль", 100, 200, 300, "moduleId", true, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Тип", 100, 150, 200, "type", true, HorizontalAlignmentTableCellRenderer.CENTER());
            addColumn("Название", 100, 150, -1, "title", true, HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Значение по умолчанию", 150, 200, -1, "defaultValue", true,
                    HorizontalAlignmentTableCellRenderer.LEFT());
        }

        @Override
        public Object getValue(TariffVar tariffVar, int column) throws BGException {
            String identifier = getIdentifier(column);

            // Shows the module title for the stored id, or "Любой" when no cached module matches,
            // which includes id 0.
            if ("moduleId".equals(identifier)) {
                return modules.stream()
                        .filter(module -> module.getId() == tariffVar.getModuleId())
                        .findAny().map(BGModule::getTitle).orElse("Любой");
            }
            if ("type".equals(identifier)) {
                return tariffVar.getType().getTitle();
            }
            if ("defaultValue".equals(identifier)) {
                if ("list".equals(tariffVar.getType().getType())) {
                    // Turns the stored "id:title" into "title [#id]", e.g. "7:Base" becomes "Base
                    // [#7]"; a value not starting with digits and a colon is shown unchanged.
                    return tariffVar.getDefaultValue().replaceFirst("^(\\d+):(.*)", "$2 [#$1]");
                } else {
                    return tariffVar.getDefaultValue();
                }
            }
            // The title column and any other identifier are resolved by the base model.
            return super.getValue(tariffVar, column);
        }
    }
}
