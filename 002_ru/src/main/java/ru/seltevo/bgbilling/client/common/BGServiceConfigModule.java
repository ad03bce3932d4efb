/*
 * A Swing tab that lists the stored configurations of the current module in a table. It lets the
 * user create or edit a configuration as plain text or through a pattern panel, save it, delete an
 * inactive one and mark one as active. One CardLayout panel switches between the "table", "editor"
 * and "pattern" cards. The `edited` flag blocks new, edit and delete while a configuration is
 * open, and buttonMap lets the save, cancel, set and pattern buttons be switched as a group on
 * entering or leaving editing. Server calls go through a ConfigService port that is fetched only
 * once. Each save and each activation attempt re-runs the refresh action, which reloads the list
 * and re-initialises the pattern panel.
 */
package ru.seltevo.bgbilling.client.common;

import seltevo.billing.module.common.BGToggleButton;

import java.awt.CardLayout;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.AbstractButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientSetup;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.config.common.bean.ConfigData;
import ru.seltevo.bgbilling.kernel.config.common.service.ConfigService;
import ru.seltevo.common.client.GroupParent;
import ru.seltevo.common.client.table.BGTableModel;

public class BGServiceConfigModule extends BGUTabPanel implements GroupParent {
    /**
     * These action commands also serve as keys into buttonMap: each ConfigButton registers itself
     * under its own command, and the pattern toggle is put into the map by hand.
     */
    private static final String BUTTON_SAVE = "save";
    private static final String BUTTON_CANCEL = "cancel";
    private static final String BUTTON_SET = "set";
    private static final String BUTTON_PATTERN = "pattern";

    /**
     * True while a configuration is open in the editor or pattern card; while it is set, the new,
     * edit and delete actions return without doing anything.
     */
    private boolean edited = false;
    /**
     * Module name handed to patternPanel.init, together with the module id, on every refresh.
     */
    private String module = "service";

    /**
     * The record being edited or acted on, replaced by new, edit, delete and set. Save writes the
     * title and text into it, so save depends on new or edit having set it first.
     */
    private ConfigData configData = null;
    private Map<String, AbstractButton> buttonMap = new HashMap<>();

    /**
     * Switches tablePanel between the card names registered in getMainPanel; the name strings must
     * match exactly or show does nothing.
     */
    private CardLayout tableCardLayout = new CardLayout();
    private BGConfigEditorPane configEditorPane = new BGConfigEditorPane();
    protected ConfigTableModel configTableModel = new ConfigTableModel(ConfigTableModel.class.getName());
    private JPanel tablePanel = new JPanel(tableCardLayout);
    private BGServiceConfigModulePatternPanel patternPanel = new BGServiceConfigModulePatternPanel();


    private JTextField configTitle = new JTextField();

    /**
     * Filled on first use by getConfigService.
     */
    private ConfigService configService = null;

    // 0 - editor; 1 - pattern.
    private static int defaultView = 0;

    @Override
    protected void jbInit() {
        setLayout(new GridBagLayout());
        add(getMainPanel(), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
    }

    private JPanel getMainPanel() {
        // The "table" card is added first, so CardLayout shows it when the panel first appears.
        tablePanel.add(getInfoPanel(), "table");
        tablePanel.add(patternPanel, "pattern");
        tablePanel.add(getNotePanel(), "editor");

        // A single listener serves all four buttons and routes by action command; any other
        // command is ignored.
        ActionListener actionListener = event -> {
            switch (event.getActionCommand()) {
                case BUTTON_SAVE: saveConfigButton_actionPerformed(); break;
                case BUTTON_SET: setConfigButton_actionPerformed(); break;
                case BUTTON_CANCEL: cancelConfigButton_actionPerformed(); break;
                case BUTTON_PATTERN: patternConfigButton_actionPerformed(); break;
            }
        };

        // Save and cancel start disabled and set starts enabled, which matches the state outside
        // editing restored by save and cancel.
        ConfigButton saveConfigButton = new ConfigButton("Сохранить", false, BUTTON_SAVE, actionListener);
        ConfigButton cancelConfigButton = new ConfigButton("Отменить", false, BUTTON_CANCEL, actionListener);
        ConfigButton setConfigButton = new ConfigButton("Установить", BUTTON_SET, actionListener);

        // The toggle is built by hand rather than as a ConfigButton, so it is registered in
        // buttonMap explicitly below; it stays disabled until new or edit enables it.
        BGToggleButton patternConfigButton = new BGToggleButton();
        patternConfigButton.setMargin(new Insets(2, 4, 2, 2));
        patternConfigButton.setText("Шаблон");
        patternConfigButton.setEnabled(false);
        patternConfigButton.setActionCommand(BUTTON_PATTERN);
        patternConfigButton.addActionListener(actionListener);
        buttonMap.put(BUTTON_PATTERN, patternConfigButton);

        JPanel buttonPanel = new JPanel(new GridBagLayout());
        buttonPanel.add(saveConfigButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
        buttonPanel.add(cancelConfigButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 0, 10), 0, 0));
        buttonPanel.add(setConfigButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 10, 0, 10), 0, 0));
        // Only this last button has weightx 1, so it takes all the spare width and the row stays
        // packed to the left.
        buttonPanel.add(patternConfigButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 10, 0, 0), 0, 0));

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new BGTitleBorder(" Конфигурация "));
        panel.add(buttonPanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
        panel.add(tablePanel, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 5, 5, 5), 0, 0));
        return panel;
    }

    private JPanel getInfoPanel() {
        BGUTable table = new BGUTable(configTableModel);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // A double left-click on a row runs the same "edit" action as the edit command.
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (SwingUtilities.isLeftMouseButton(e)) {
                    if (e.getClickCount() == 2) {
                        performAction("edit");
                    }
                }
            }
        });

        JPanel infoPanel = new JPanel(new GridBagLayout());
        infoPanel.add(new JScrollPane(table), new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        return infoPanel;
    }

    /**
     * Builds the editor card: title field in row 0, the text editor in row 1 spanning both columns
     * and taking all extra height, and the search bar in row 2.
     */
    private JPanel getNotePanel() {
        configEditorPane.setText("");

        configTitle.setMinimumSize(new Dimension(4, 24));
        configTitle.setPreferredSize(new Dimension(67, 24));
        configTitle.setText("");

        JPanel panel = new JPanel(new GridBagLayout());
        panel.add(new JScrollPane(configEditorPane), new GridBagConstraints(0, 1, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        panel.add(new JLabel("Наименование: "), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        panel.add(configTitle, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 5, 5, 5), 0, 0));
        panel.add(getFindPanel(), new GridBagConstraints(0, 2, 2, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 4, 3), 0, 0));
        return panel;
    }

    private JPanel getFindPanel() {
        JTextField findText = new JTextField();

        // "Найти" always searches from the start of the text.
        BGButton find = new BGButton("Найти", "find", event -> {
            find(findText.getText(), 0);
        });

        // "Найти далее" and Enter in the search field continue from the end of the current
        // selection, so repeated presses step through the matches.
        ActionListener findListener = event -> {
            find(findText.getText(), configEditorPane.getSelectionEnd());
        };
        BGButton findNext = new BGButton("Найти далее", "findNext", findListener);
        findText.addActionListener(findListener);

        JPanel panel = new JPanel(new GridBagLayout());
        panel.setBorder(new BGTitleBorder(" Поиск по подстроке "));
        panel.add(findText, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 5, 0), 0, 0));
        panel.add(find, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 0), 0, 0));
        panel.add(findNext, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 5, 5, 5), 0, 0));

        return panel;
    }

    /**
     * Case-insensitive search done by lowercasing both the text and the query, with wrap-around.
     * Example: text "abcabc", query "bc", selection ending at 3: the search from 3 finds index 4
     * and selects 4..6. The next press has offset 6, which equals the length, so it restarts at 0
     * and selects 1..3.
     */
    private void find(String str, int offset) {
        String data = configEditorPane.getText().toLowerCase();
        str = str.toLowerCase();
        // When the selection ends exactly at the end of the text, the search starts again from the
        // beginning instead of scanning an empty tail.
        if (offset == data.length()) {
            offset = 0;
        }

        int index = data.indexOf(str, offset);
        if (index != -1) {
            configEditorPane.select(index, index + str.length());
            configEditorPane.getCaret().setSelectionVisible(true);
        } else {
            // Wraps to the start only when the first pass did not already begin at 0. If the query
            // is not found anywhere, the existing selection is left as it was.
            if (offset > 0) {
                index = data.indexOf(str);
                if (index != -1) {
                    configEditorPane.select(index, index + str.length());
                    configEditorPane.getCaret().setSelectionVisible(true);
                }
            }
        }
    }

    /**
     * Matches commands by prefix for new, edit and delete, so any command beginning with those
     * words triggers them, while "refresh" must match exactly; any other command is ignored.
     */
    public void actionPerformed(ActionEvent actionEvent) {
        String actionCommand = actionEvent.getActionCommand();
        if (actionCommand.startsWith("new")) {
            performAction("new");
        } else if (actionCommand.startsWith("edit")) {
            performAction("edit");
        } else if (actionCommand.startsWith("delete")) {
            performAction("delete");
        } else if("refresh".equals(actionCommand)) {
            performAction("refresh");
        }
    }

    @Override
    protected void initActions() {
        // A negative module id is replaced by 0, as setConfigButton_actionPerformed does with
        // Math.max. If loading fails, an error dialog is shown and the pattern panel is still
        // re-initialised.
        new BGActionRefresh(e -> {
            int moduleId = getContext().getModuleId();
            if (moduleId < 0) {
                moduleId = 0;
            }
            try {
                configTableModel.setData(getConfigService().getModuleConfigList(moduleId));
            } catch (BGException ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
            patternPanel.init(module, moduleId);
        });
        // Starts a fresh, empty record and always opens the editor card, whatever view was stored
        // last. It does nothing while another configuration is open.
        new BGActionNew(e -> {
            if (!edited) {
                edited = true;

                buttonMap.get(BUTTON_SAVE).setEnabled(true);
                buttonMap.get(BUTTON_CANCEL).setEnabled(true);
                buttonMap.get(BUTTON_SET).setEnabled(false);
                buttonMap.get(BUTTON_PATTERN).setEnabled(true);

                configData = new ConfigData();
                configTitle.setText("");
                configEditorPane.setText("");
                tableCardLayout.show(tablePanel, "editor");
            }
        });
        // Takes the selected row and reloads the full record by id from the server. If that call
        // fails, the error is shown and editing goes on with an empty ConfigData.
        new DefaultAction("edit", "Редактировать") {
            @Override
            public void actionPerformedImpl(ActionEvent actionEvent) {
                if (!edited) {
                    configData = configTableModel.getSelectedRow();
                    if (configData == null) {
                        ClientUtils.showErrorMessageDialog("Выберите конфиг");
                    } else {
                        try {
                            configData = getConfigService().moduleConfigGet(configData.getId());
                        } catch (BGException e) {
                            ClientUtils.showErrorMessageDialog(e);
                            configData = new ConfigData();
                        }

                        configTitle.setText(configData.getTitle());
                        configEditorPane.setText(configData.getConfig());

                        edited = true;
                        buttonMap.get(BUTTON_SAVE).setEnabled(true);
                        buttonMap.get(BUTTON_CANCEL).setEnabled(true);
                        buttonMap.get(BUTTON_SET).setEnabled(false);
                        buttonMap.get(BUTTON_PATTERN).setEnabled(true);
                        // The pattern table is filled from the loaded text before the card is
                        // chosen, so either view starts from the same configuration.
                        patternPanel.setDataPatternTable(configEditorPane.getText());

                        // The stored "isPattern" value, or defaultView if none is stored, picks
                        // the card. With value 1 the pattern toggle is also selected, so a later
                        // save takes its text from the pattern panel and saveLastUsedView records
                        // pattern mode.
                        switch (ClientSetup.getInstance().getUserConfig().getInt("isPattern", defaultView)) {
                            case 0: tableCardLayout.show(tablePanel, "editor"); break;
                            case 1: {
                                tableCardLayout.show(tablePanel, "pattern");
                                buttonMap.get(BUTTON_PATTERN).setSelected(true);
                                break;
                            }
                        }
                    }
                }
            }
        };
        // Refuses to delete the active configuration and asks for confirmation. Unlike refresh and
        // set, it passes the module id to the server unchanged, and it removes the row from the
        // table only after the server call succeeds.
        new DefaultAction("delete", "Удалить") {

            @Override
            public void actionPerformedImpl(ActionEvent actionEvent) {
                if (!edited) {
                    configData = configTableModel.getSelectedRow();

                    if (configData == null) {
                        ClientUtils.showErrorMessageDialog("Выберите конфиг");
                    } else {
                        if (configData.isActive()) {
                            ClientUtils.showErrorMessageDialog("Нельзя удалить активный конфиг");
                        } else {
                            if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Удалить конфиг?", "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
                                try {
                                    getConfigService().moduleConfigDelete(getContext().getModuleId(), configData.getId());
                                    configTableModel.deleteRow(configTableModel.getSelectedRow());
                                } catch (BGException e) {
                                    ClientUtils.showErrorMessageDialog(e);
                                }
                            }
                        }
                    }
                }
            }
        };
    }

    /**
     * Requires a non-blank title. In pattern mode, the text is first rebuilt from the pattern
     * panel so that the saved text matches what the user sees. Title and text are trimmed and the
     * edit time is set to now.
     */
    void saveConfigButton_actionPerformed() {
        if (configTitle.getText().trim().length() == 0) {
            ClientUtils.showErrorMessageDialog("Введите название");
            return;
        }
        if (buttonMap.get(BUTTON_PATTERN).isSelected()) {
            configEditorPane.setText(patternPanel.getTextConfig());
        }

        configData.setModuleId(getContext().getModuleId());
        configData.setLastEdited(new Date());
        configData.setTitle(configTitle.getText().trim());
        configData.setConfig(configEditorPane.getText().trim());

        try {
            // On failure only the error dialog is shown: editing stays open and the buttons keep
            // their editing state, so the user can retry.
            getConfigService().moduleConfigUpdate(getContext().getModuleId(), configData);
            performAction("refresh");

            edited = false;
            buttonMap.get(BUTTON_SAVE).setEnabled(false);
            buttonMap.get(BUTTON_CANCEL).setEnabled(false);
            buttonMap.get(BUTTON_SET).setEnabled(true);
            buttonMap.get(BUTTON_PATTERN).setEnabled(false);

            // Runs while the toggle still shows the mode used; it then clears the toggle before
            // the table card is shown.
            saveLastUsedView();
            tableCardLayout.show(tablePanel, "table");
        } catch (BGException e) {
            ClientUtils.showErrorMessageDialog(e);
        }
    }

    /**
     * Leaves editing without any server call; configData keeps the discarded record until the next
     * new, edit, delete or set replaces it.
     */
    void cancelConfigButton_actionPerformed() {
        edited = false;
        buttonMap.get(BUTTON_SAVE).setEnabled(false);
        buttonMap.get(BUTTON_CANCEL).setEnabled(false);
        buttonMap.get(BUTTON_SET).setEnabled(true);
        buttonMap.get(BUTTON_PATTERN).setEnabled(false);
        tableCardLayout.show(tablePanel, "table");
        saveLastUsedView();
    }

    /**
     * Marks the selected row as the module's active configuration. The refresh runs even when the
     * server call fails, so the table is reloaded either way.
     */
    void setConfigButton_actionPerformed() {
        configData = configTableModel.getSelectedRow();
        if (configData == null) {
            ClientUtils.showErrorMessageDialog("Выберите конфиг");
        } else {
            try {
                getConfigService().activeModuleConfigSet(Math.max(getContext().getModuleId(), 0), configData.getId());
            } catch (BGException e1) {
                ClientUtils.showErrorMessageDialog(e1);
            }
            performAction("refresh");
        }
    }

    /**
     * Moves the content between the two views: switching on parses the editor text into the
     * pattern table, and switching off renders the pattern table back into the editor, so edits
     * made in either view carry over.
     */
    void patternConfigButton_actionPerformed() {
        if (buttonMap.get(BUTTON_PATTERN).isSelected()) {
            patternPanel.setDataPatternTable(configEditorPane.getText());
            tableCardLayout.show(tablePanel, "pattern");
        } else {
            configEditorPane.setText(patternPanel.getTextConfig());
            tableCardLayout.show(tablePanel, "editor");
        }
    }

    /**
     * Stores the mode only when it differs from defaultView, and otherwise stores "default".
     * Example: with defaultView 0, leaving in pattern mode stores "1" and leaving in editor mode
     * stores "default". The toggle is then cleared so the next edit starts unselected.
     */
    private void saveLastUsedView() {
        int sel = buttonMap.get(BUTTON_PATTERN).isSelected() ? 1 : 0;
        if (sel != defaultView) {
            ClientSetup.getInstance().getUserConfig().set("isPattern", String.valueOf(sel));
        } else {
            ClientSetup.getInstance().getUserConfig().set("isPattern", "default");
        }
        buttonMap.get(BUTTON_PATTERN).setSelected(false);
    }

    /**
     * Needs a context, so the first call must come after the panel has been given one; the port is
     * reused afterwards.
     */
    private ConfigService getConfigService() {
        if (configService == null) {
            configService = getContext().getPort(ConfigService.class);
        }
        return configService;
    }

    /**
     * Table rows are ConfigData objects; the columns after the id show the active flag, the edit
     * date-time, the title and the user name, bound to the properties "active", "lastEdited",
     * "title" and "userName".
     */
    class ConfigTableModel extends BGTableModel<ConfigData> {
        public ConfigTableModel(String name) {
            super(name);
        }

        @Override
        protected void initColumns() {
            addColumnId();
            addColumn("Активная", 80, 80, 80, "active", true);
            addColumn("Дата", 150, 160, 170, "lastEdited", true).setTableCellRenderer(DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS());
            addColumn("Название", -1, -1, -1, "title", true).setTableCellRenderer(HorizontalAlignmentTableCellRenderer.LEFT());
            addColumn("Пользователь", 200, 250, 300, "userName", true).setTableCellRenderer(HorizontalAlignmentTableCellRenderer.CENTER());
        }
    }

    /**
     * Each button puts itself into buttonMap under its action command, so a second button with the
     * same command replaces the first in the map. The three-argument constructor creates an
     * enabled button.
     */
    class ConfigButton extends BGButton {
        ConfigButton(String text, String actionCommand, ActionListener actionListener) {
            this(text, true, actionCommand, actionListener);
        }

        ConfigButton(String text, boolean enabled, String actionCommand, ActionListener actionListener) {
            setText(text);
            setEnabled(enabled);
            setActionCommand(actionCommand);
            setMargin(new Insets(2, 4, 2, 4));
            addActionListener(actionListener);
            buttonMap.put(actionCommand, this);
        }
    }
}
