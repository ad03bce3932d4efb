/*
 * Swing panel for browsing, editing, saving, compiling, running and deleting dynamic classes and
 * files kept on a server, with every server call made through DynamicCodeService. A tree of server
 * classes on the left opens editor tabs on the right. Each tab keeps the text it last loaded or
 * saved as a baseline, so it can mark unsaved edits with an asterisk and detect changes made on
 * the server in the meantime. Buttons, the tree and the tab popup menu all go through named
 * actions registered in initActions, and these actions call one another by name: save before
 * compile, save and compile before run, refresh after most changes. Compile results pass through
 * showError, which fills the error and warning tables, highlights error lines and sets the shared
 * hasErrors flag that run and delete read afterwards.
 */
package ru.seltevo.bgbilling.kernel.dynamic.client;

import seltevo.billing.module.common.BGTabbedPane;
import seltevo.billing.module.common.BSHEditor;
import seltevo.billing.module.common.ClosableTabbedPaneUI;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;

import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.dynamic.common.DynamicCodeService;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.CompilationMessage;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.CompilationResult;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicClass;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.GeneratorOptions;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.RunMessage;
import ru.seltevo.bgbilling.kernel.dynamic.common.templates.CustomTemplate;
import ru.seltevo.bgbilling.kernel.dynamic.common.templates.GeneratorTemplate;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGLogViewer;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Registered under TAB_ID. jbInit builds the layout and wires the listeners, initActions registers
 * the named actions, and onOpening reloads the class tree through refresh.
 */
public class DynamicCodeLibraryPanel extends BGUTabPanel {

    public static final String TAB_ID = "dynamic_library_panel";
    /**
     * Names of actions registered in initActions and passed to performAction; refresh, new, edit
     * and delete are used as plain literals instead.
     */
    private static final String SAVE_CODE = "save_code";
    public static final String COMPILE = "compile";
    private static final String RECOMPILE_ALL = "recompile_all";
    private static final String RUN = "run";

    /**
     * Read-only table of compiler messages; the panel creates two of them, one for errors and one
     * for warnings.
     */
    private static class CompilerMessageTable extends BGUTable{

        /**
         * The same model object that getMessageModel builds and the constructor hands to super,
         * kept here with its type so setData needs no cast.
         */
        private BGTableModel<CompilationMessage> model = (BGTableModel<CompilationMessage>)getModel();

        /**
         * Builds a four-column model for message text, source class, line and column; the last
         * argument of each addColumn names the CompilationMessage property that column shows.
         */
        private static BGTableModel<CompilationMessage> getMessageModel() {
            BGTableModel<CompilationMessage> model = new BGTableModel<>("") {
                @Override
                protected void initColumns() {
                    addColumn("Сообщение", -1, -1, -1, "message");
                    addColumn("Класс", 130, 160, -1, "source");
                    addColumn("Стр", 60, 60, 60, "line");
                    addColumn("Стлб", 60, 60, 60, "column");
                }
            };
            return model;
        }

        public CompilerMessageTable() {
            super(getMessageModel());
            setAutoRowHeight(true);
        }

        public void setData(List<CompilationMessage> data) {
            model.setData(data);
        }
    }

    /**
     * Output viewer for run results, where each message is colored by a style named after its
     * RunMessageType constant.
     */
    private static class RunMessagePane extends BGLogViewer{
        public RunMessagePane() {
            super();
            setEditable(false);
            // Style names are the enum constant names, so setData can pick a style with
            // getMessageType().name(); ERR shows in red and INFO in light grey.
            addStyle(RunMessage.RunMessageType.ERR.name(), Color.red);
            addStyle(RunMessage.RunMessageType.INFO.name(), new Color(204,204,204), false, true);
        }

        /**
         * Replaces the previous output instead of adding to it: the text is cleared, then each
         * message of the list is appended in order.
         */
        public void setData(List<RunMessage> result) {
            setText("");
            for(RunMessage msg : result) {
                append(msg.getMessage(), msg.getMessageType().name());
            }
        }
    }

    //Классы, которые есть на сервере и были открыты
    private BGTabbedPane sourceTabbedPane = new BGTabbedPane();

    /**
     * The no-argument form builds a default context for the kernel.dynamic module.
     */
    public DynamicCodeLibraryPanel() {
        this(new ClientContext("kernel.dynamic", 0, 0, ""));
    }

    public DynamicCodeLibraryPanel(ClientContext ctx) {
        super(ctx, TAB_ID, "Управление динамическим кодом");
    }

    /**
     * Its action event triggers the edit action, which opens the selected class in a tab.
     */
    private DynamicCodeTree codeTree = new DynamicCodeTree();
    private JButton recompileButton = new JButton("Скомпилировать всё");
    private JButton saveButton= new JButton("Сохранить");
    private JButton compileButton = new JButton("Сохранить и скомпилировать");
    /**
     * setMessagesVisible also sets this toggle, so it stays in step when code opens the panel, for
     * example after a failed compile.
     */
    private JToggleButton compilerMessagesButton = new JToggleButton("Cообщения компилятора");
    //панель с сообщениями компилятора и сообщениями вывода
    private JPanel compilerMessagesPanel = new JPanel(new GridBagLayout());
    /**
     * Vertical split with the editor tabs on top and the message panel below; setMessagesVisible
     * collapses or opens it.
     */
    private BGSplitPaneNoBorder codeAndMessagesSplit;
    private JTabbedPane messagesTabbedPane = new JTabbedPane();
    //сообщения ошибок и предупреждений компилятора
    private CompilerMessageTable errorTable;
    private CompilerMessageTable warningTable;
    //сообщения вывода (для результата выполнения java-кода)
    private RunMessagePane consoleTable;
    /**
     * Built lazily by getPopupMenu on the first right-click over a tab.
     */
    private JPopupMenu popup;

    /**
     * Set in jbInit, so jbInit must run before any action that talks to the server.
     */
    private DynamicCodeService dynCodeService;

    /**
     * Outcome of the latest showError call; RUN reads it to skip running after a failed compile,
     * and delete reads it to decide whether tabs are closed.
     */
    private boolean hasErrors = false;

    /**
     * Fetches the service port first, because the refresh at the very end of this method already
     * uses it to fill the class tree.
     */
    protected void jbInit() {
        dynCodeService = getContext().getPort(DynamicCodeService.class);
        setLayout(new GridBagLayout());

        JPanel treePanePanel = new JPanel(new GridBagLayout());
        //дерево динамических классов
        JScrollPane codeTreeScrollPane = new JScrollPane(codeTree);
        // Scrolls the tree by 30 pixels per wheel or arrow step.
        codeTreeScrollPane.getVerticalScrollBar().setUnitIncrement(30);
        treePanePanel.add(codeTreeScrollPane, new GridBagConstraints(0, 0, 1, 1, 1, 1,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        treePanePanel.setBorder(BorderFactory.createTitledBorder("Иерархия классов"));

        JPanel leftPanel = new JPanel(new GridBagLayout());
        leftPanel.add(treePanePanel, new GridBagConstraints(0, 0, 1, 1, 1, 1,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        //пересборка всех классов
        leftPanel.add(recompileButton, new GridBagConstraints(0, 1, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

        //табсы с ошибками, предупреждениями и выводом
        messagesTabbedPane.addTab("Ошибки", new JScrollPane(errorTable = new CompilerMessageTable()));
        messagesTabbedPane.addTab("Предупреждения", new JScrollPane(warningTable = new CompilerMessageTable()));
        messagesTabbedPane.addTab("Вывод", new JScrollPane(consoleTable = new RunMessagePane()));

        compilerMessagesPanel.add(messagesTabbedPane, new GridBagConstraints(0, 0, 1, 1, 1, 1,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        // Starts hidden and is shown only when a compile result or run output needs showing.
        compilerMessagesPanel.setVisible(false);
        compilerMessagesPanel.setBorder(BorderFactory.createTitledBorder("Сообщения компилятора"));
        JButton runButton = new JButton("Run (F9)");

        JPanel buttonsPanel = new JPanel(new GridBagLayout());

        buttonsPanel.add(compilerMessagesButton, new GridBagConstraints(0, 0, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        buttonsPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(1, 0, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        buttonsPanel.add(saveButton, new GridBagConstraints(2, 0, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        buttonsPanel.add(compileButton, new GridBagConstraints(3, 0, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));
        buttonsPanel.add(runButton, new GridBagConstraints(4, 0, 1, 1, 0, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 5), 0, 0));

        JPanel topPanel = new JPanel(new GridBagLayout());
        topPanel.add(sourceTabbedPane, new GridBagConstraints(0, 0, 1, 1, 1, 1,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
        sourceTabbedPane.setUI(new ClosableTabbedPaneUI(ClosableTabbedPaneUI.TabCloseButtonAlign.RIGHT));
        codeAndMessagesSplit = new BGSplitPaneNoBorder(JSplitPane.VERTICAL_SPLIT, topPanel, compilerMessagesPanel, 300);

        JPanel rightPanel = new JPanel(new GridBagLayout());
        rightPanel.add(codeAndMessagesSplit, new GridBagConstraints(0, 0, 1, 1, 1, 1,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        rightPanel.add(buttonsPanel, new GridBagConstraints(0, 10, 1, 1, 1, 0,
                GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(5, 5, 5, 5), 0, 0));

        BGSplitPaneNoBorder mainSplitPane = new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, leftPanel, rightPanel, 400);
        add(mainSplitPane, new GridBagConstraints(0, 0, 1, 1, 1, 1,
                GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

        //Всплывающее меню закрытия вкладок
        sourceTabbedPane.addMouseListener(new MouseAdapter() {
            public void mousePressed(MouseEvent event) {
                // Only a right-click on an actual tab header opens the close menu;
                // tabForCoordinate returns -1 for clicks on the empty part of the tab strip.
                if (SwingUtilities.isRightMouseButton(event)) {
                    if(sourceTabbedPane.getUI()
                            .tabForCoordinate(sourceTabbedPane, event.getX(), event.getY()) >= 0){
                        getPopupMenu().show(sourceTabbedPane, event.getX(), event.getY());
                    }
                }
            }
        });

        //Переключение табсов
        sourceTabbedPane.addChangeListener(new ChangeListener() {
            @Override
            public void stateChanged(ChangeEvent e){
                // Restores per-tab state on every tab switch. The tree selection follows the tab,
                // the message panel shows only if this tab was compiled, and stored run output is
                // shown only when the tab's last compile had no errors.
                ClassTabPanel selectedTab = (ClassTabPanel) sourceTabbedPane.getSelectedTab();
                if(selectedTab != null){
                    codeTree.setSelectedClass(selectedTab.getClassName());
                    compilerMessagesPanel.setVisible(selectedTab.getTabResult() != null);
                    if(selectedTab.getTabResult() != null) {
                        showError(selectedTab.getTabResult());
                    }
                    if(!selectedTab.isHasErrors() && selectedTab.getMessageList() != null) {
                        showConsole(selectedTab.getMessageList());
                    }
                }
            }
        });

        //Перекомпиляция всех классов на сервере
        recompileButton.addActionListener(e -> {
            // Asks for confirmation because the server recompiles every dynamic class.
            if(JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
                    "Вы уверены, что хотите перекомпилировать все динамические классы?",
                    "Подтверждение", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION){
                performAction(RECOMPILE_ALL);
            }
        });

        //Показать/скрыть панель ошибок
        compilerMessagesButton.addActionListener(e -> setMessagesVisible(compilerMessagesButton.isSelected()));

        //Сохранение кода
        saveButton.addActionListener(e -> performAction(SAVE_CODE));

        //Редактирование
        codeTree.addActionListener(e -> performAction("edit"));

        //Сохранение и компиляция
        compileButton.addActionListener(e -> {
            // Saves first, so the server compiles the text now in the editor and not the last
            // saved copy.
            performAction(SAVE_CODE);
            performAction(COMPILE);
        });

        //Выполнение
        runButton.addActionListener(e -> performAction(RUN));

        // The first refresh fills the tree; because the first flag is still true, it also sets the
        // code/messages divider.
        performAction("refresh");

    }

    /**
     * Keeps the toggle button, the panel visibility and the split divider in step. When hidden, a
     * divider size of 0 at location 1.0 gives the whole height to the editor. When shown, a
     * 5-pixel divider at 0.7 leaves 70% of the height for the code and 30% for messages.
     */
    protected void setMessagesVisible(boolean selected) {
        compilerMessagesButton.setSelected(selected);
        compilerMessagesPanel.setVisible(selected);
        if(!selected){
            codeAndMessagesSplit.setDividerSize(0);
            codeAndMessagesSplit.setDividerLocation(1.0);
        } else{
            codeAndMessagesSplit.setDividerSize(5);
            codeAndMessagesSplit.setDividerLocation(0.7);
        }
        codeAndMessagesSplit.revalidate();
    }

    /**
     * True only until the first refresh, which sets the divider to proportional location 0.0
     * instead of reloading the editor.
     */
    boolean first = true;
    @Override
    protected void initActions() {
        //Обновление
        new AbstractBGUPanel.DefaultAction(this, "refresh", "refresh") {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                // Rebuilds the tree from the server list on every refresh; among open tabs, only
                // the selected one whose editor has focus is checked against the server below.
                codeTree.recreateTree(dynCodeService.getDynamicClasses());
                ClassTabPanel selectedTab = (ClassTabPanel) sourceTabbedPane.getSelectedTab();
                // Stays -1 unless the focused-tab branch records the caret. This skips the caret
                // restore on the first run and for an unfocused or missing tab, and it also
                // guarantees selectedTab is not null at the restore.
                int pos = -1;
                if(first){
                    codeAndMessagesSplit.setDividerLocation(0.0);
                    first = false;
                } else if(selectedTab != null && selectedTab.hasFocus()){
                    pos = selectedTab.sourceEditor.getTextPane().getCaretPosition();
                    //проверка на то, не изменилось ли содержимое на сервере
                    String serverSource = dynCodeService.getSource(selectedTab.getClassName());
                    // A tab without local edits silently takes the server text; setClassSource
                    // also resets the baseline, so the tab stays unmarked.
                    if(!selectedTab.isTextChanged()){
                        if(!serverSource.equals(selectedTab.getClassSource())){
                                selectedTab.setClassSource(serverSource);
                        }
                    } else{
                        // With local edits the user decides; YES discards them and makes the
                        // server text the new baseline.
                        if(JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
                                "В окне редактора есть несохраненные изменения. Вы уверены, что хотите обновить содержимое окна редактора?",
                                "Предупреждение", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION){
                            selectedTab.setClassSource(serverSource);
                            selectedTab.setInitialSource(serverSource);
                            selectedTab.setTextChanged(false);
                        }
                    }
                }
                // The caret is restored only if it falls inside the new text; for example, caret
                // 120 in text that is now 100 characters long is not restored. The check pos > 0
                // also skips a caret at the very start.
                if(pos > 0 && selectedTab.getClassSource().length() > pos){
                    selectedTab.sourceEditor.getTextPane().setCaretPosition(pos);
                    selectedTab.sourceEditor.getTextPane().requestFocus();
                }
            }
        };

        //Добавление нового класса
        new AbstractBGUPanel.DefaultAction(this, "new", "new") {
            // Creates a class or a folder. The options arrive either ready-made as the event
            // source or from the edit dialog. A custom template with extension java supplies its
            // raw data as the source and marks the class to be compiled; a custom template with a
            // blank extension means a folder.
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                String source = null;
                boolean compileNew = false;
                GeneratorOptions options;
                if(e.getSource() != null && e.getSource() instanceof GeneratorOptions) {
                    options = (GeneratorOptions) e.getSource();
                } else {
                    DynamicClassEditDialog classEditDialog =
                            new DynamicClassEditDialog(null, codeTree.getPackage(), true);
                    if(!classEditDialog.showDialog().equals("ok")) {
                        //нажали отмену
                        return;
                    }

                    options = classEditDialog.getGeneratorOptions();

                    GeneratorTemplate selectedTemplate = classEditDialog.getSelectedTemplate();
                    if(selectedTemplate instanceof CustomTemplate) {
                        if(selectedTemplate.getExtension().equals("java")) {
                            source = options.getRawResourceData();
                            compileNew = true;
                        } else if(Utils.isBlankString(selectedTemplate.getExtension())) {
                            //для папки добавляем в конце символ ":"
                            options.setFullClassName(options.getFullClassName() + ":");
                        }
                    }
                }

                String className = options.getFullClassName();
                // A blank name or one ending with '.' does nothing; for example, "a.b." is ignored
                // while "a.b.Foo" goes on.
                if (!Utils.isEmptyString(className) && '.' != className.charAt(className.length() - 1)) {
                    // Existing names are rejected before any code is generated or saved.
                    if(dynCodeService.isClassExists(className)) {
                        throw new BGMessageException("Такой класс уже существует!");
                    }
                    // When no template data was taken, the server generates the text from the
                    // options.
                    if(source == null) {
                        source = dynCodeService.generateCode(options);
                    }
                    // Saves before refresh so the tree already lists the new class; the tab then
                    // opens with the same text that was saved, which becomes its baseline.
                    saveSource(className, source);
                    performAction("refresh");
                    ClassTabPanel tabClassPanel =
                            new ClassTabPanel(DynamicClass.getResourceFileSimpleName(options.getFullClassName()), className, source);

                    sourceTabbedPane.addTab(tabClassPanel);
                    sourceTabbedPane.setSelectedComponent(tabClassPanel);
                    // COMPILE works on the selected tab, which is why the new tab is selected just
                    // before this call.
                    if(compileNew) {
                        performAction(COMPILE);
                    }
                } else {
                    return;
                }
            }
        };

        //Редактирование: открытие таба
        new AbstractBGUPanel.DefaultAction(this, "edit", "") {

            @Override
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                // The class to open comes from GeneratorOptions passed as the event source, or
                // otherwise from the first item selected in the tree; an empty selection does
                // nothing.
                String selectedClass = null;
                if(e.getSource() != null && e.getSource() instanceof GeneratorOptions){
                    selectedClass = ((GeneratorOptions) e.getSource()).getFullClassName();
                } else{
                    List<String> selectedClasses = codeTree.getSelectedClass();
                    if (selectedClasses.size() > 0) {
                        selectedClass = selectedClasses.get(0);
                    }
                }
                if (selectedClass != null) {
                    try {
                        // Server text is fetched even when the tab is already open; getSource
                        // shows its own error dialog and yields "" instead of throwing. getTab
                        // looks tabs up by class name, the same key each ClassTabPanel passes as
                        // its id.
                        ClassTabPanel tabClassPanel =
                                new ClassTabPanel(DynamicClass.getResourceFileSimpleName(selectedClass), selectedClass, getSource(selectedClass));
                        BGTabPanel tabPanel = sourceTabbedPane.getTab(selectedClass);
                        if (tabPanel == null) {
                            sourceTabbedPane.addTab(tabClassPanel);
                        } else {
                            sourceTabbedPane.setSelectedComponent(tabClassPanel);
                        }
                    } catch (Exception ex) {
                        ClientUtils.showErrorMessageDialog(ex);
                    }
                }
            }
        };

        //Сохранение кода на сервер
        new AbstractBGUPanel.DefaultAction(this, SAVE_CODE, "") {

            @Override
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                // Has two forms. With a String event source, it saves the open tab of that class
                // name with no server comparison; confirmSaveBeforeClose and onClosing use this
                // form. Otherwise it saves the selected tab after comparing it with the server
                // copy.
                if(e.getSource() instanceof String){
                    String tabId = (String) e.getSource();
                    if(Utils.notBlankString(tabId)){
                        ClassTabPanel tab2Save = (ClassTabPanel) sourceTabbedPane.getTab(tabId);
                        if(tab2Save != null){
                            saveSource(tab2Save.getClassName(), tab2Save.getClassSource());
                            tab2Save.setTextChanged(false);
                            // Moves the baseline to the saved text, so the next save or refresh
                            // compares against it.
                            tab2Save.setInitialSource(tab2Save.getClassSource());
                        }
                    }
                } else {
                    ClassTabPanel selectedTab = (ClassTabPanel) sourceTabbedPane.getSelectedTab();

                    if (selectedTab != null) {
                        // Records the caret so it can be put back after the save.
                        int pos = selectedTab.sourceEditor.getTextPane().getCaretPosition();
                        //проверка на то, не изменилось ли содержимое на сервере
                        String serverSource = dynCodeService.getSource(selectedTab.getClassName());
                        String initialSource = selectedTab.getInitialSource();
                        // initialSource is the text the tab last loaded or saved, so a difference
                        // means the server copy changed since then. A failed fetch throws and
                        // aborts the save.
                        if(!serverSource.equals(initialSource)){
                            String message = "Содержимое класса " +
                                    selectedTab.getClassName() +
                                    " на сервере c" +
                                    "о времени открытия изменилось." +
                                    "\nЕсли нажмете ДА, то сохранится серверная версия класса," +
                                    " но будут потеряны все ваши изменения." +
                                    "\nЕсли нажмете НЕТ, то содержимое класса на сервере перетрется тем, что в данный момент находится в окне редактора." +
                                    "\nХотите заменить содержимое редактора серверной версией?";
                            int userChoice = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), message,
                                    "Предупреждение", JOptionPane.YES_NO_CANCEL_OPTION);
                            // YES loads the server text and resets the baseline, so textChanged
                            // turns false and nothing is saved below, which keeps the server
                            // version. NO keeps the editor text, which then overwrites the server
                            // copy if it has edits. CANCEL stops without saving.
                            if (userChoice == JOptionPane.YES_OPTION) {
                                selectedTab.setClassSource(serverSource);
                            } else if (userChoice == JOptionPane.CANCEL_OPTION){
                                return;
                            }
                        }
                        // Nothing is written when the tab has no edits, so saving an unchanged tab
                        // costs only the fetch above.
                        if (selectedTab.isTextChanged()) {
                            saveSource(selectedTab.getClassName(), selectedTab.getClassSource());
                            selectedTab.setTextChanged(false);
                            selectedTab.setInitialSource(selectedTab.getClassSource());
                            if (pos > 0 && selectedTab != null && selectedTab.getClassSource().length() > pos) {
                                selectedTab.sourceEditor.getTextPane().setCaretPosition(pos);
                                selectedTab.sourceEditor.getTextPane().requestFocus();
                            }

                        }
                    }
                }
            }
        };

        //Компиляция класса
        new AbstractBGUPanel.DefaultAction(this, COMPILE, "") {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                // The server compiles by class name, so it compiles the saved copy; the result is
                // stored on the tab so a later tab switch can show it again.
                ClassTabPanel selectedTab = (ClassTabPanel) sourceTabbedPane.getSelectedTab();
                if(selectedTab != null) {
                    CompilationResult result = dynCodeService.compile(selectedTab.getClassName());
                    selectedTab.setTabResult(result);
                    performAction("refresh");
                    showError(result);
                }
            }
        };

        //Пересборка всех классов на сервере
        new AbstractBGUPanel.DefaultAction(this, RECOMPILE_ALL, "") {
            @Override
            public void actionPerformedImpl(ActionEvent e) throws Exception {
                // The compile result for the whole library goes through showError, which applies
                // its line highlights to whichever tab is currently selected.
                CompilationResult result = dynCodeService.recompileAll();
                performAction("refresh");
                showError(result);
            }
        };

        //Удаление java-классов и файлов
        new AbstractBGUPanel.DefaultAction(this, "delete", "") {

            public void actionPerformedImpl(ActionEvent e) throws Exception {
                List<String> classNames = codeTree.getSelectedClass();
                if (classNames.size() <= 0) {
                    ClientUtils.showErrorMessageDialog(
                            "Выберите по крайней мере один класс для удаления!");
                    return;
                }
                // Names containing ':' are files, the same marker the new action appends for
                // folders; the rest are Java classes. For example, selecting "a.Foo" and "res:"
                // sends "a.Foo" to deleteClasses and "res:" to deleteFiles.
                String[] classesNames = classNames.toArray(new String[0]);
                String[] deleteClasses = Arrays.stream(classesNames).filter(i -> !i.contains(":")).toArray(String[]::new);
                String[] deleteFiles = Arrays.stream(classesNames).filter(i -> i.contains(":")).toArray(String[]::new);

                CompilationResult result = null;
                //выведем сообщение разным текстом в зависимости от того, удаляем мы файл или только java-класс
                String msg = "";
                // The prompt depends on the mix: both kinds get the combined warning, otherwise
                // only one single-kind text applies because the other array is empty.
                if(deleteClasses.length > 0 && deleteFiles.length > 0){
                    msg = "Вы уверены, что хотите удалить: \"" + Utils.toString(classNames, ", ") +
                            "\"?\nВ списке файлов присутствуют java-классы, что приведет к перекомпиляции всех оставшихся классов." +
                            " В случае ошибки компиляции удаление java-классов не будет произведено, остальные файлы будут удалены.";
                } else{
                    if(deleteFiles.length > 0) {
                        msg = "Вы уверены, что хотите удалить файлы: \"" + Utils.toString(deleteFiles, ", ") + "\"";
                    }
                    if(deleteClasses.length > 0) {
                        msg = "Вы уверены, что хотите удалить java классы: \"" + Utils.toString(deleteClasses, ", ") +
                                "\"?\nЭто приведет к перекомпиляции всех оставшихся классов." +
                                " В случае ошибки компиляции удаление не будет произведено.";
                    }
                }

                if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), msg, "Подтверждение удаления",
                        JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
                    return;
                }
                //удаляем файлы и отдельно java-классы, в зависимости от списка названий
                if(deleteFiles.length > 0){
                    // Files are deleted first; when both kinds are deleted, only the class result,
                    // which comes from the recompile, reaches showError. The result is never null
                    // here, because the non-empty selection puts at least one name into one of the
                    // arrays.
                    result = dynCodeService.deleteFiles(deleteFiles);
                }
                if(deleteClasses.length > 0) {
                    result = dynCodeService.deleteClasses(deleteClasses);
                }
                //если были ошибки компиляции, то их нужно отобразить, иначе - закрыть вкладки
                showError(result);
                // Tabs are closed only when no errors came back. Each probe panel carries only a
                // name, and ClassTabPanel.equals matches it to an open tab by class name.
                if(!hasErrors){
                    for(String name : classNames) {
                        sourceTabbedPane.remove(new ClassTabPanel(null, name, null));
                    }
                }
                performAction("refresh");
            }
        };

        //Выполнение класса(выполняется таб, который сейчас выбран)
        new AbstractBGUPanel.DefaultAction(this, RUN, "", KeyStroke.getKeyStroke(KeyEvent.VK_F9, 0)){
            @Override
            public void actionPerformedImpl(ActionEvent event) throws Exception {
                // The wait cursor covers the whole save, compile and run sequence and is reset in
                // finally even if a step throws.
                setCursor(new Cursor(Cursor.WAIT_CURSOR));
                try{
                    ClassTabPanel selectedTab = (ClassTabPanel) sourceTabbedPane.getSelectedTab();
                    consoleTable.setText("");
                    // Save then compile, so hasErrors reflects the text about to run; the selected
                    // tab is read before these calls.
                    performAction(SAVE_CODE);
                    performAction(COMPILE);
                    if(!hasErrors && selectedTab != null){
                        Window waitwindow = null;
                        try{
                            waitwindow = ClientUtils.showWaitWindow(String.format("Выполнение %s...", selectedTab.getClassName()));
                            // The class runs on the server, and its output is stored on the tab so
                            // it can be shown again after a tab switch.
                            List<RunMessage> result = dynCodeService.run(selectedTab.getClassName(), new String[] {"TODO?"});
                            selectedTab.setMessageList(result);
                            showConsole(result);
                            performAction("refresh");
                        } finally {
                            // The wait window is closed even when the run throws.
                            if (waitwindow != null) {
                                waitwindow.dispose();
                            }
                        }
                    }
                } finally{
                    setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                }
            }
        };
    }

    /**
     * Errors appear in a dialog and turn into an empty string, so the edit action still opens a
     * tab.
     */
    private String getSource(String className){
        try {
            return dynCodeService.getSource(className);
        } catch (BGException ex) {
            ClientUtils.showErrorMessageDialog(ex);
            return "";
        }
    }
    /**
     * All writes of source to the server go through here; BGException reaches the calling action.
     */
    private void saveSource(final String className, String source) throws BGException {
        dynCodeService.updateSource(className, source);
    }

    @Override
    public void onOpening() {
        performAction("refresh");
    }

    private void highlighErrorLine(ClassTabPanel selectedTab, List<CompilationMessage> errors){
        if(selectedTab == null || selectedTab.sourceEditor == null){
            return;
        }
        try {
            selectedTab.sourceEditor.removeAllHighlights();
            for(CompilationMessage error : errors){
                if(error.getLine() > 0){
                    selectedTab.sourceEditor.addHighlightLine((int) error.getLine(), Color.YELLOW);
                }
            }
        } catch(Exception e){
            ClientUtils.showErrorMessageDialog(e);
        }
    }

    /**
     * Fills both tables from the result on every call, then branches. Any error highlights its
     * lines, switches to the errors tab, opens the panel and sets hasErrors; no error clears the
     * highlights and resets the flag. The flag is copied to the selected tab for the tab-switch
     * listener.
     */
    private void showError(CompilationResult result){
        ClassTabPanel selectedTab = (ClassTabPanel) sourceTabbedPane.getSelectedTab();
        errorTable.setData(result.getErrors());
        warningTable.setData(result.getWarnings());

        if(result.getErrors().size() > 0){
            highlighErrorLine(selectedTab, result.getErrors());
            messagesTabbedPane.setSelectedIndex(0);
            setMessagesVisible(true);
            hasErrors = true;
        } else{
            hasErrors = false;
            if (selectedTab != null)
                selectedTab.sourceEditor.removeAllHighlights();
        }
        if(selectedTab != null) {
            selectedTab.setHasErrors(hasErrors);
        }
    }

    /**
     * Shows run output in the third message tab and opens the panel.
     */
    private void showConsole(List<RunMessage> result){
        consoleTable.setData(result);
        messagesTabbedPane.setSelectedIndex(2);
        setMessagesVisible(true);
    }

    /**
     * The menu is built once and reused; its items act on the tab pane's selected tab.
     */
    private JPopupMenu getPopupMenu(){
        if(popup == null){
            popup = new JPopupMenu();
            JMenuItem closeCurrentItem = new JMenuItem("Закрыть");
            JMenuItem closeOtherItem = new JMenuItem("Закрыть остальные");
            JMenuItem closeAllItem = new JMenuItem("Закрыть все");

            popup.add(closeCurrentItem);
            popup.add(closeOtherItem);
            popup.add(closeAllItem);

            closeCurrentItem.addActionListener(e -> {
                ClassTabPanel selectedTab = (ClassTabPanel) sourceTabbedPane.getSelectedTab();
                if(selectedTab != null){
                    //проверка на несохраненные изменения
                    if(selectedTab.isTextChanged()){
                        int dialogResult = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
                                "В редакторе есть несохраненные изменения. Хотите сохранить данные перед закрытием вкладки?",
                                "Предупреждение", JOptionPane.YES_NO_OPTION);
                        if(dialogResult == JOptionPane.YES_OPTION){
                            // SAVE_CODE without a source saves the selected tab, which is this
                            // one, after the server comparison.
                            performAction(SAVE_CODE);
                        }
                    }
                    sourceTabbedPane.removeTab(selectedTab);
                }
            });

            closeOtherItem.addActionListener(e -> {
                // Unsaved work in every open tab is handled once, before anything closes.
                confirmSaveBeforeClose();

                ClassTabPanel selectedTab = (ClassTabPanel) sourceTabbedPane.getSelectedTab();
                // Closing the others clears the pane and adds back the selected tab, which must be
                // read before removeAll.
                sourceTabbedPane.removeAll();
                sourceTabbedPane.addTab(selectedTab);
            });

            closeAllItem.addActionListener(e -> {
                confirmSaveBeforeClose();

                sourceTabbedPane.removeAll();
            });
        }

        return popup;
    }

    //Проверка несохраненных вкладок(проверяем все на флаг textChanged и предлагаем сохранить или игнорировать)
    private void confirmSaveBeforeClose() {
        // One prompt covers all tabs. YES saves each edited tab by name through SAVE_CODE; NO
        // clears every edited flag, so those edits are dropped when the tabs close.
        boolean hasUnsaved = false;
        for(Component comp : sourceTabbedPane.getComponents()){
            if(comp instanceof ClassTabPanel tab){
                if(tab.isTextChanged()) {
                    hasUnsaved = true;
                    break;
                }
            }
        }
        if(hasUnsaved) {
            if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
                    "Среди открытых вкладок есть несохраненные данные. Сохранить их перед закрытием?",
                    "Предупреждение", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                for (Component comp : sourceTabbedPane.getComponents()) {
                    if (comp != null && comp instanceof ClassTabPanel tab) {
                        if (tab.isTextChanged()) {
                            // The class name goes first, which SAVE_CODE receives as a String
                            // event source and uses to pick the tab to save.
                            performAction(tab.getClassName(), SAVE_CODE, SAVE_CODE);
                        }
                    }
                }
            } else{
                for (Component comp : sourceTabbedPane.getComponents()) {
                    if (comp != null && comp instanceof ClassTabPanel tab) {
                        if (tab.isTextChanged()) {
                            tab.setTextChanged(false);
                        }
                    }
                }
            }
        }
    }

    /**
     * Editor tab for one class. It keeps the last loaded or saved text as a baseline, plus the
     * last compile result and run output for redisplay on a tab switch; two tabs are equal when
     * their class names match.
     */
    private class ClassTabPanel extends BGTabPanel {

        private BSHEditor sourceEditor = new BSHEditor();
        /**
         * Holds the full class name; getClassName reads it back, so this text is the tab's
         * identity.
         */
        private JTextField classNameTextField = new JTextField();
        //исходный код класса, взятый с сервера(для сравнения с тем что в sourceEditor)
        private String initialSource;
        //есть ли в окне редактора измененный код
        private boolean textChanged = false;
        //последний результат компиляции конкретно для этого таба
        private CompilationResult tabResult;
        //результат вывода для конкретного класса
        private List<RunMessage> messageList;
        //флаг ошибок
        private boolean hasErrors = false;

        public ClassTabPanel(String tabTitle, String fullClassName, String src){
            // The class name goes first, as the key that getTab and the save action use to find
            // tabs.
            super(fullClassName, tabTitle);

            setLayout(new GridBagLayout());
            // The text is set before the document listener is added below, so a new tab starts
            // unmarked.
            sourceEditor.setText(src);
            setInitialSource(src);

            classNameTextField.setText(fullClassName);
            classNameTextField.setEditable(false);
            classNameTextField.setBorder(BorderFactory.createEmptyBorder());
            classNameTextField.setFont(classNameTextField.getFont().deriveFont(Font.BOLD));

            JPanel tabClassPanel = new JPanel(new GridBagLayout());
            tabClassPanel.add(classNameTextField, new GridBagConstraints(0, 0, 1, 1,
                    1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
                    new Insets(5, 5, 5, 5), 0, 0));
            tabClassPanel.add(sourceEditor, new GridBagConstraints(0, 1, 1, 1, 1, 1,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(0, 5, 5, 5), 0, 0));

            add(tabClassPanel, new GridBagConstraints(0, 0, 1, 1, 1, 1,
                    GridBagConstraints.CENTER, GridBagConstraints.BOTH,
                    new Insets(5, 5, 5, 5), 0, 0));

            //При любом изменении документа - обновляем заголовок таба, символ "*" показывается, если в окне
            //редактора есть несохраненные данные по сравнению с кодом, полученным с сервера
            sourceEditor.getTextPane().getDocument().addDocumentListener(new DocumentListener() {
                @Override
                public void removeUpdate(DocumentEvent e) {
                    changeFlag(e);
                }
                @Override
                public void insertUpdate(DocumentEvent e) {
                    changeFlag(e);
                }
                @Override
                public void changedUpdate(DocumentEvent e) {
                    changeFlag(e);
                }
                // Compares the whole document with the baseline instead of tracking edits, so
                // typing a character and deleting it again clears the asterisk.
                private void changeFlag(DocumentEvent e){
                    try {
                        String text = e.getDocument().getText(0, e.getDocument().getLength());
                        setTextChanged(!text.equals(initialSource));
                    } catch (BadLocationException ex) {
                        ClientUtils.showErrorMessageDialog(ex);
                    }
                }
            });
        }
        //обновление заголовка таба( если окно редактора содержит несохраненные данные, то заголовок таба имеет "*" в конце
        public void updateTabTitle(){
            // For example, "Foo.java" with edits becomes "Foo.java*"; once saved or reverted, only
            // the part before '*' is kept, giving "Foo.java" again.
            String tabTitle = getTabTitle();
            if(textChanged && !tabTitle.contains("*")){
                tabTitle += "*";
            } else if (!textChanged && tabTitle.contains("*")){
                tabTitle = tabTitle.substring(0, getTabTitle().indexOf("*"));
            }
            setTabTitle(tabTitle);
        }

        public String getClassName(){
            return classNameTextField.getText();
        }

        public String getClassSource(){
            return sourceEditor.getText();
        }

        /**
         * Sets the baseline before the text, so the document listener sees equal text and leaves
         * the tab unmarked.
         */
        public void setClassSource(String classSrc){
            setInitialSource(classSrc);
            sourceEditor.setText(classSrc);
        }

        public String getInitialSource(){
            return initialSource;
        }

        public void setInitialSource(String source){
            initialSource = source;
        }

        public boolean isTextChanged() {
            return textChanged;
        }

        public void setTextChanged(boolean textChanged) {
            // Every change of the flag rewrites the tab title.
            this.textChanged = textChanged;
            updateTabTitle();
        }

        public CompilationResult getTabResult() {
            return tabResult;
        }

        public void setTabResult(CompilationResult tabResult) {
            this.tabResult = tabResult;
        }

        public List<RunMessage> getMessageList() {
            return messageList;
        }

        public void setMessageList(List<RunMessage> messageList) {
            this.messageList = messageList;
        }

        public boolean isHasErrors() {
            return hasErrors;
        }

        public void setHasErrors(boolean hasErrors) {
            this.hasErrors = hasErrors;
        }

        @Override
        public boolean onClosing() {
            // CANCEL returns false to keep the tab open. YES goes through SAVE_CODE with this
            // tab's class name as tab id, which saves this tab.
            if(isTextChanged()) {
                int dialogResult = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
                        "В редакторе есть несохраненные изменения. Хотите сохранить данные перед закрытием вкладки?",
                        "Предупреждение", JOptionPane.YES_NO_CANCEL_OPTION);
                switch (dialogResult){
                    case JOptionPane.YES_OPTION:
                        DynamicCodeLibraryPanel.this.performAction(getClassName(), SAVE_CODE, SAVE_CODE);
                        break;
                    case JOptionPane.CANCEL_OPTION:
                        return false;
                    default:
                        break;
                }
            }
            // Hides the message panel on every close that is not cancelled.
            DynamicCodeLibraryPanel.this.setMessagesVisible(false);
            return super.onClosing();
        }

        @Override
        public void onOpening(){
            // A tab starts with the message panel hidden.
            DynamicCodeLibraryPanel.this.setMessagesVisible(false);
        }

        @Override
        public boolean equals(Object obj) {
            if(obj == null){
                return false;
            }
            if(obj instanceof ClassTabPanel){
                return getClassName().equals(((ClassTabPanel) obj).getClassName());
            }
            return false;
        }

        @Override
        public int hashCode() {
            return super.hashCode();
        }


        @Override
        public String toString() {
            return "Class name: " + getClassName();
        }

        @Override
        public boolean hasFocus() {
            // Reports the editor's focus; refresh reloads server text only into a selected tab
            // whose editor has focus.
            return sourceEditor.hasFocus();
        }
    }
}
