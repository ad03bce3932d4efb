/*
 * Swing panel that lists dynamic classes implementing a configured interface and lets the user
 * pick one, create a new one or open one for editing. The constructor stores the mode and dummy
 * flag, wires combo selection to the handler and then lays the panel out. refresh fills either the
 * combo box or the list from DynamicCodeService, and may put placeholder rows first. Creation
 * paths (a list double-click or the add button's dialog) store a name in newClassName and then
 * fire NEW_CLASS. That action generates and compiles the class in the code library panel, then
 * appends it to the active widget. The interface and generator setters should be called before
 * refresh or creation, because both read them.
 */
package ru.seltevo.bgbilling.kernel.dynamic.client;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;

import ru.seltevo.bgbilling.client.BGClientBase;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.dynamic.common.DynamicCodeService;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicClass;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.GeneratorOptions;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.list.BGUList;

/**
 * Панель для отображения списка классов и действий над ними (по умолчанию следующая структура: список классов в виде
 * выпадающего меню, кнопка добавления нового класса и кнопка редактирования существующего класса)
 */
@SuppressWarnings("serial")
public class DynamicClassChooser
        extends BGUPanel {

    /**
     * Sentinel row text: in list modes a double-click on a row with this class name prompts for a
     * new class, and getSelectedClass never returns it.
     */
    private static final String CREATE_NEW_CLASS = "<< Создать новый класс >>";
    /**
     * These icon names are also the buttons' action commands, which the shared listener in
     * buildEditClassPanel compares against.
     */
    private static final String ICON_ITEM_EDIT = "item_edit";
    private static final String ICON_ITEM_ADD = "item_add";

    /**
     * Mode picks the live widget: MODE_COMBO_BOX uses classNamesBox, and both list modes use
     * classNamesList; every mode-dependent method tests for the two list modes and treats anything
     * else as combo mode.
     */
    public static final int MODE_COMBO_BOX = 0;
    public static final int MODE_LIST = 1;
    public static final int MODE_LIST_WITH_NEW_CLASS_PANEL = 2;

    /**
     * Action names registered in initActions and fired through performAction.
     */
    public static final String EDIT_CLASS = "edit_class";
    public static final String NEW_CLASS = "new_class";
    /**
     * Text of the placeholder row that refresh inserts at index 0 when dummy is true;
     * getSelectedClass never returns it.
     */
    private static final String EMPTY_ELEMENT = " --- ";


    /**
     * Режим работы:
     * @see #MODE_COMBO_BOX
     * @see #MODE_LIST
     * @see #MODE_LIST_WITH_NEW_CLASS_PANEL
     */
    private int mode = MODE_COMBO_BOX;

    /**
     * When true, refresh prepends an EMPTY_ELEMENT row.
     */
    private boolean dummy = false;
    /**
     * Read only by refresh, and only in the list modes.
     */
    private boolean newClass = true; // доступно ли создание нового класса
    /**
     * Only matters when additionalIfaces is non-empty; then NEW_CLASS makes the generated class
     * implement all of them alongside ifaceName.
     */
    private boolean newClassWithAdditionalIfaces = false;
    /**
     * Handoff between the name prompts and the NEW_CLASS action: it must be set before
     * performAction(NEW_CLASS), which rejects blank values.
     */
    private String newClassName = null;
    private String ifaceName;
    /**
     * Also queried by refresh, so classes of these interfaces appear in the list too.
     */
    private List<String> additionalIfaces = new ArrayList<>();
    private String extendsClassName;
    private Set<String> defaultImports;
    private Set<String> derivingIfaces;
    private BGUList<DynamicClass> classNamesList = new BGUList<>();
    private BGUComboBox<DynamicClass> classNamesBox = new BGUComboBox<>();
    /**
     * While null, selection changes are ignored.
     */
    private SelectDynamicClass selectDynamicClass = null;
    /**
     * Prefill text for the new-class dialog; null is replaced by an empty string.
     */
    private String newClassPrefix;

    /**
     * Обработчик выбора класса привязывается методом setSelectHandler()
     * @param b - добавлять ли "заглушку"
     */
    public DynamicClassChooser(boolean b) {
        // The null argument resolves to the ClientContext overload, since an int parameter cannot
        // take null; the result is combo mode.
        this(b, null);
    }

    public DynamicClassChooser(boolean b, int mode) {
        this(b, mode, null);
    }

    /**
     * Обработчик выбора класса привязывается методом setSelectHandler()
     * @param b - добавлять ли "заглушку"
     * @param context - контекст клиента
     */
    public DynamicClassChooser(boolean b, ClientContext context) {
        this(b, MODE_COMBO_BOX, context);
    }

    /**
     * Обработчик выбора класса привязывается методом setSelectHandler()
     * @param b - добавлять ли "заглушку"
     * @param mode - режим работы панели
     * @param context - контекст клиента
     */
    public DynamicClassChooser(boolean b, int mode, ClientContext context) {
        super(context);
        this.mode = mode;
        this.dummy = b;

        // The prototype value sets the combo width from this sample entry instead of measuring
        // every item.
        classNamesBox.setPrototypeDisplayValue(new DynamicClass("ru.seltevo.bgbilling.modules.inet.dyn.device.cisco", 0));
        // Only SELECTED events are forwarded, so the handler runs once per change and not also for
        // the DESELECTED event of the old item.
        classNamesBox.addItemListener(e -> {
            if (e.getStateChange() == ItemEvent.SELECTED) {
                onSelectDynamicClass(classNamesBox.getSelectedItem());
            }
        });

        // Single selection keeps getSelectedValue unambiguous for the double-click and edit logic.
        if (mode == MODE_LIST || mode == MODE_LIST_WITH_NEW_CLASS_PANEL) {
            classNamesList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            classNamesList.setToolTipText("Используйте двойной клик для создания/редактирования класса");
        }

        // Runs after mode is assigned, because jbInit branches on mode.
        build();
    }

    public void setSelectHandler(SelectDynamicClass selectDynamicClass) {
        this.selectDynamicClass = selectDynamicClass;
    }

    /**
     * Handler failures are shown in an error dialog instead of escaping to the event thread; the
     * current ifaceName is passed with the class.
     */
    public void onSelectDynamicClass(DynamicClass classNamesBox) {
        if (selectDynamicClass != null) {
            try {
                selectDynamicClass.on(classNamesBox, ifaceName);
            } catch (Exception e) {
                ClientUtils.showErrorMessageDialog(e);
            }
        }
    }

    @Override
    protected void jbInit() {
        setLayout(new GridBagLayout());

        // MODE_LIST shows only the list, MODE_LIST_WITH_NEW_CLASS_PANEL shows buttons above the
        // list, and combo mode shows the combo with buttons beside it.
        if (mode == MODE_LIST) {
            buildListMode(mode);
        } else if (mode == MODE_LIST_WITH_NEW_CLASS_PANEL) {
            buildListMode(mode);
            buildEditClassPanel();
        } else if (mode == MODE_COMBO_BOX) {
            buildEditClassPanel();
        }

    }

    /**
     * On double-click, the CREATE_NEW_CLASS row asks for a name; a cancelled or blank answer (the
     * prompt returns null on cancel) fires nothing. Any other selected row opens the editor.
     */
    private void buildListMode(int mode) {
        classNamesList.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    DynamicClass dynClass = classNamesList.getSelectedValue();
                    if (dynClass != null) {
                        if (CREATE_NEW_CLASS.equals(dynClass.getClassName())) {
                            JLabel label = new JLabel("Введите имя нового класса");
                            label.setPreferredSize(new Dimension(500, 20));
                            newClassName = JOptionPane.showInputDialog(JOptionPane.getRootFrame(),
                                    label, "Запрос", JOptionPane.QUESTION_MESSAGE);

                            if (Utils.notBlankString(newClassName)) {
                                performAction(NEW_CLASS);
                            }
                        } else {
                            performAction(EDIT_CLASS);
                        }
                    }
                }
            }
        });
        // The list sits in grid row 1, below the button row at row 0; it spans two columns when
        // the two buttons occupy columns 0 and 1, and one column in plain list mode.
        add(new JScrollPane(classNamesList),
                new GridBagConstraints(0, 1, mode == MODE_LIST ? 1 : 2, 1, 1.0, 1.0, GridBagConstraints.CENTER,
                        GridBagConstraints.BOTH, new Insets(0, 0, 0, 3), 0, 0));
    }

    private void buildEditClassPanel() {
        // The add button opens NewClassNameDialog, whose doApply sets newClassName and fires
        // NEW_CLASS; the edit button fires EDIT_CLASS directly.
        ActionListener al = e -> {
            if (ICON_ITEM_ADD.equals(e.getActionCommand())) {
                new NewClassNameDialog("Новый класс", Utils.maskBlank(newClassPrefix, ""))
                        .getDialog().setVisible(true);
            } else if (ICON_ITEM_EDIT.equals(e.getActionCommand())) {
                performAction(EDIT_CLASS);
            }
        };

        CCButton ccbNewClass = new CCButton(ICON_ITEM_ADD, "Создать новый класс", al);
        ccbNewClass.setBorderPainted(false);

        CCButton ccbEditClass = new CCButton(ICON_ITEM_EDIT, "Редактировать выбранный класс", al);
        ccbEditClass.setBorderPainted(false);

        // In combo mode the combo takes all spare width (weightx 1.0) at column 0, with the
        // buttons at columns 1 and 2; otherwise the buttons form row 0 above the list.
        if (mode == MODE_COMBO_BOX) {
            add(classNamesBox,
                    new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER,
                            GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 3), 0, 0));
            add(ccbNewClass,
                    new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                            GridBagConstraints.BOTH, new Insets(0, 0, 0, 3), 0, 0));
            add(ccbEditClass,
                    new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
                            GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        } else {
            add(ccbNewClass,
                    new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(0, 0, 3, 3), 0, 0));
            add(ccbEditClass,
                    new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST,
                            GridBagConstraints.NONE, new Insets(0, 0, 3, 0), 0, 0));
        }
    }

    @Override
    protected void initActions() {
        // Reloads with the panel's current context, so ifaceName and additionalIfaces must already
        // be set.
        new DefaultAction(this, "refresh", "") {
            @Override
            public void actionPerformedImpl(ActionEvent e)
                    throws Exception {
                refresh(getContext());
            }
        };

        new DefaultAction(this, NEW_CLASS, "") {
            @Override
            public void actionPerformedImpl(ActionEvent e)
                    throws Exception {
                if (!Utils.notBlankString(newClassName)) {
                    throw new BGMessageException("Введите название класса!");
                }

                // Asks the server whether the name is taken before anything is generated.
                if (getContext().getPort(DynamicCodeService.class).isClassExists(newClassName)) {
                    throw new BGMessageException("Такой класс уже существует!");
                }

                GeneratorOptions go = new GeneratorOptions();
                go.setFullClassName(newClassName);
                go.setDefaultImports(defaultImports);
                go.setDerivingInterfaceNames(derivingIfaces);
                go.setSuperclassName(extendsClassName);

                // Example: with ifaceName "A", additionalIfaces ["B"] and the flag true, the set
                // is {A, B}; with the flag false it is just {A}. The HashSet drops ifaceName if it
                // is repeated among the additional interfaces.
                if (Utils.notEmptyCollection(additionalIfaces) && newClassWithAdditionalIfaces) {
                    Set<String> interfaces = new HashSet<>();
                    interfaces.add(ifaceName);
                    interfaces.addAll(additionalIfaces);

                    go.setInterfaceNames(interfaces);
                } else {
                    go.setInterfaceNames(Collections.singleton(ifaceName));
                }

                // Generation runs before compilation, on the same library panel instance.
                DynamicCodeLibraryPanel dParent = getCodePanel();
                dParent.performAction(go, "new", "new");
                dParent.performAction(null, "compile", "compile");

                // The new entry gets id 0 and is appended after any placeholder rows. In combo
                // mode, selecting it fires the item listener and so the select handler.
                DynamicClass dynClass = new DynamicClass(newClassName, 0);
                if (mode == MODE_LIST || mode == MODE_LIST_WITH_NEW_CLASS_PANEL) {
                    ((DefaultListModel<DynamicClass>) classNamesList.getModel()).addElement(dynClass);
                    classNamesList.setSelectedValue(dynClass, true);
                } else {
                    classNamesBox.addItem(dynClass);
                    classNamesBox.setSelectedItem(dynClass);
                }
            }
        };

        new DefaultAction(this, EDIT_CLASS, "") {
            @Override
            public void actionPerformedImpl(ActionEvent e)
                    throws Exception {
                // getSelectedClass yields null for placeholder rows, so selecting the dummy or
                // create row gives this error.
                if (Utils.isBlankString(getSelectedClass())) {
                    ClientUtils.showErrorMessageDialog("Не выбран класс!");
                    return;
                }

                GeneratorOptions go = new GeneratorOptions();
                go.setFullClassName(getSelectedClass());

                getCodePanel().performAction(go, "edit", "edit");
            }
        };
    }

    public void setNewClass(boolean b) {
        newClass = b;
    }

    public void setNewNameClass(String s) {
        newClassName = s;
    }

    public void setNewClassPrefix(String prefix) {
        this.newClassPrefix = prefix;
    }

    @Override
    public void setToolTipText(String text) {
        if (mode == MODE_LIST || mode == MODE_LIST_WITH_NEW_CLASS_PANEL) {
            classNamesList.setToolTipText(text);
        } else {
            super.setToolTipText(text);
        }
    }

    public void setIfaceName(String name) {
        this.ifaceName = name;
    }

    public void addIfaceName(String name) {
        if (Utils.notBlankString(name)) {
            additionalIfaces.add(name);
        }
    }

    public List<String> getAdditionalIfaces() {
        return additionalIfaces;
    }

    public void setNewClassWithAdditionalIfaces(boolean newClassWithAdditionalIfaces) {
        this.newClassWithAdditionalIfaces = newClassWithAdditionalIfaces;
    }

    public void setSuperclassName(String superclassName) {
        extendsClassName = superclassName;
    }

    public void setDefaultImports(Set<String> defaultImports) {
        this.defaultImports = defaultImports;
    }

    public void setDerivingIfaces(Set<String> derivingIfaces) {
        this.derivingIfaces = derivingIfaces;
    }

    /**
     * Obtains the library panel through the main frame's tabbed pane under the key
     * "dynamic_library_panel".
     */
    private static DynamicCodeLibraryPanel getCodePanel() {
        return BGClientBase.getFrame().getTabbedPane().addTab("dynamic_library_panel", DynamicCodeLibraryPanel.class);
    }

    /**
     * Returns null when nothing is selected or when a placeholder row is selected.
     */
    public String getSelectedClass() {
        DynamicClass dc;
        if (mode == MODE_LIST || mode == MODE_LIST_WITH_NEW_CLASS_PANEL) {
            dc = classNamesList.getSelectedValue();
        } else {
            dc = classNamesBox.getSelectedItem();
        }
        if (dc != null && !dc.getClassName().equals(EMPTY_ELEMENT) &&
                !dc.getClassName().equals(CREATE_NEW_CLASS)) {
            return dc.getClassName();
        }
        return null;
    }

    /**
     * Indexes count placeholder rows. With dummy set, index 0 is EMPTY_ELEMENT; in list mode with
     * newClass also set, 0 is CREATE_NEW_CLASS and 1 is EMPTY_ELEMENT.
     */
    public void setSelectedIndex(int index) {
        if (mode == MODE_LIST || mode == MODE_LIST_WITH_NEW_CLASS_PANEL) {
            classNamesList.setSelectedIndex(index);
        } else {
            classNamesBox.setSelectedIndex(index);
        }
    }

    /**
     * Builds a fresh DynamicClass with id 0, so whether it matches an existing entry depends on
     * how DynamicClass compares instances.
     */
    public void setSelectedItem(String className) {
        DynamicClass dc = new DynamicClass(className, 0);
        if (mode == MODE_LIST || mode == MODE_LIST_WITH_NEW_CLASS_PANEL) {
            classNamesList.setSelectedValue(dc, true);
        } else {
            classNamesBox.setSelectedItem(dc);
        }
    }

    /**
     * A combo box has no empty selection, so index 0 is chosen instead: the dummy row when dummy
     * is true, otherwise the first class.
     */
    public void clearSelection() {
        if (mode == MODE_LIST || mode == MODE_LIST_WITH_NEW_CLASS_PANEL) {
            classNamesList.clearSelection();
        } else {
            classNamesBox.setSelectedIndex(0);
        }
    }

    /**
     * Toggles both the panel and whichever widget the mode uses.
     */
    @Override
    public void setEnabled(boolean f) {
        super.setEnabled(f);

        if (mode == MODE_LIST || mode == MODE_LIST_WITH_NEW_CLASS_PANEL) {
            classNamesList.setEnabled(f);
        } else {
            classNamesBox.setEnabled(f);
        }
    }

    public BGUList<DynamicClass> getClassNamesList() {
        return classNamesList;
    }

    public BGUComboBox<DynamicClass> getClassNamesBox() {
        return classNamesBox;
    }

    public String getNewClassName() {
        return newClassName;
    }

    /**
     * Example: if "A" returns [X] and additionalIfaces ["B"] returns [Y], the list is [X, Y]; with
     * dummy it becomes [---, X, Y], and in list mode with newClass it becomes [CREATE, ---, X, Y].
     * On a BGException the error is shown, and whatever loaded so far is kept along with the
     * placeholders.
     */
    public void refresh(ClientContext ctx) {
        List<DynamicClass> lst = new ArrayList<>();
        try {
            lst.addAll(
                    ctx.getPort(DynamicCodeService.class, 0)
                            .getDynamicClassesByInterface(ifaceName));

            if (Utils.notEmptyCollection(additionalIfaces)) {
                // This loop variable shadows the ifaceName field; each interface is queried
                // separately, and classes returned for several interfaces are not deduplicated.
                for (String ifaceName : additionalIfaces) {
                    lst.addAll(
                            ctx.getPort(DynamicCodeService.class, 0)
                                    .getDynamicClassesByInterface(ifaceName));
                }
            }
        } catch (BGException e) {
            ClientUtils.showErrorMessageDialog(e);
        }

        if (dummy) {
            lst.add(0, new DynamicClass(EMPTY_ELEMENT, 0));
        }

        if (mode == MODE_LIST || mode == MODE_LIST_WITH_NEW_CLASS_PANEL) {
            if (newClass) {
                lst.add(0,
                        new DynamicClass(CREATE_NEW_CLASS, 0));
            }

            classNamesList.setData(lst);
        } else {
            classNamesBox.setData(lst);
        }

    }

    /**
     * The icon name serves both to look up the icon and as the action command.
     */
    static class CCButton
            extends JButton {

        public CCButton(String icon, String tooltip, ActionListener al) {
            super(ClientUtils.getIcon(icon));
            setMargin(new Insets(0, 0, 0, 0));
            setToolTipText(tooltip);
            setActionCommand(icon);
            addActionListener(al);
        }
    }

    /**
     * Callback for selection changes; it receives the chosen class and the panel's primary
     * interface name.
     */
    public interface SelectDynamicClass {
        void on(DynamicClass dynamicClass, String ifaceName);
    }

    /**
     * Writes the outer panel's newClassName field and fires the outer NEW_CLASS action.
     */
    class NewClassNameDialog
            extends BGEditorDialog<String> {

        private JTextField newClassNameField = new JTextField(50);

        public NewClassNameDialog(String mask, String s) {
            super(mask, s);
            // Clears any earlier name so that a dialog closed without applying leaves newClassName
            // null.
            newClassName = null;
        }

        @Override
        public void doDialogPanel() {
            panel.add(new JLabel("Имя класса:"),
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 0), 0, 0));

            panel.add(newClassNameField,
                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0,
                            GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(3, 0, 0, 0), 0, 0));

            newClassNameField.setText(data);
        }

        @Override
        public boolean doApply()
                throws Exception {
            // Only an empty field is rejected here and returns false without firing anything;
            // whitespace-only text passes, but NEW_CLASS then rejects it as blank.
            if (newClassNameField.getText().length() == 0) {
                newClassName = null;
                ClientUtils.showErrorMessageDialog("Введите название класса!");
                return false;
            }

            newClassName = newClassNameField.getText();

            // Creation runs synchronously with the name just stored in the outer field.
            performAction(NEW_CLASS);

            return true;
        }
    }
}
