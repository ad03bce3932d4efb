/*
 * Provides a Swing tab for listing, editing and versioning script libraries through ScriptService
 * and request documents. One BGEditor holds four forms, switched by name: the library table
 * ("table"), the library editor ("editor"), the backup list ("history") and a read-only-style
 * backup view ("view"). Control runs table → editor → history → view and back, and each step hands
 * over its target by writing an id field on the next panel (Editor.currentId,
 * ScriptHistoryPanel.currentId, ViewBackupPanel.currentBackupId) before calling its "refresh"
 * action. The editor keeps the last loaded Revision so that a save can detect a change made by
 * another user in the meantime.
 */
package ru.seltevo.bgbilling.kernel.script.client;

import seltevo.billing.module.common.BSHEditor;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.EventHandler;
import java.beans.PropertyChangeListener;
import java.util.Date;

import javax.swing.Action;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGEditor;
import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.script.common.bean.Revision;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptBackup;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptLibrary;
import ru.seltevo.bgbilling.kernel.script.common.service.ScriptService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUAction;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.xml.JAXBUtils;

public class ScriptLibraryTabPanel extends BGTabPanel
{
    public static final String TAB_ID = "LibScriptFunctions"; //id класса вкладки

    /**
     * The single card container for all four forms; the string passed in is the name of the form
     * that acts as the table view.
     */
    private BGEditor bgEditor = new BGEditor("table");
    private ScriptLibraryPanel scriptLibraryPanel;
    private Editor editorPanel;
    private ScriptHistoryPanel shPanel;
    private ViewBackupPanel viewer;

    @SuppressWarnings("deprecation")
    public ScriptLibraryTabPanel()
    {
        // The "edit" property listener below rebuilds the library list through setData; setData
        // uses scriptLibraryPanel, which exists only after init, so init must have run before that
        // event can be handled.
        super(TAB_ID, "Библиотеки скриптов");
        module = "script";

        setLayout(new BorderLayout());
        add(bgEditor, BorderLayout.CENTER);

        // Whenever bgEditor fires an "edit" property change, setData runs and the library table is
        // reloaded from the server.
        bgEditor.addPropertyChangeListener("edit", EventHandler.create(PropertyChangeListener.class, this, "setData"));
    }

    public void init(String module, int mid)
    {
        // The forms are created here, not in the constructor, so they are built only after the
        // base init has run with the module and id.
        super.init(module, mid);

        // Each form's setName value ("table", "editor", "history", "view") is the key that
        // bgEditor.show and the panels' close actions use to switch between them.
        bgEditor.addForm(scriptLibraryPanel = new ScriptLibraryPanel());
        bgEditor.addForm(editorPanel = new Editor());
        bgEditor.addForm(shPanel = new ScriptHistoryPanel(2));
        bgEditor.addForm(viewer = new ViewBackupPanel());

        bgEditor.show("table");

        // Fills the table right after the forms exist; calling it earlier would hit a null
        // scriptLibraryPanel.
        setData();
    }

    public void setData()
    {
        // Runs the table panel's refresh action, which asks ScriptService.pureList for every
        // library and replaces the model's rows.
        scriptLibraryPanel.performAction("refresh");
    }

    /**
     * Delegates to whichever form is shown, by action name, so the same toolbar command means
     * "edit library" on the table and whatever "edit" means on the current form; every form here
     * is a BGUPanel, which the cast relies on.
     */
    public void editItem()
    {
        ((BGUPanel) bgEditor.getCurrentForm()).performAction("edit");
    }

    public void newItem()
    {
        ((BGUPanel) bgEditor.getCurrentForm()).performAction("new");
    }

    public void deleteItem()
    {
        ((BGUPanel) bgEditor.getCurrentForm()).performAction("delete");
    }

    /**
     * Table of libraries with an id, name and description column; its new and edit actions only
     * forward to the Editor form.
     */
    class ScriptLibraryPanel extends BGUPanel
    {
        private BGUTable table;
        /**
         * The model's selected row is also read by Editor's "edit" action, so selection here
         * decides which library opens.
         */
        private BGTableModel<ScriptLibrary> model = new BGTableModel<ScriptLibrary>("script_lib")
        {
            @Override
            protected void initColumns()
            {
                addColumnId();
                addColumn("Имя", 120, 120, 200, "name", true);
                addColumn("Описание", 140, 140, -1, "title",true);
            }
        };

        public ScriptLibraryPanel()
        {
            super(new BorderLayout());
            setName("table");
        }

        @Override
        protected void jbInit()
        {
            table = new BGUTable(model);
            table.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseClicked(MouseEvent e)
                {
                    // Only a left-button double click opens the editor, and it goes through the
                    // same "edit" action as the toolbar.
                    if(e.getClickCount()==2 && SwingUtilities.isLeftMouseButton(e))
                    {
                        editorPanel.performAction("edit");
                    }
                }
            });

            setLayout(new BorderLayout());
            add(BGSwingUtilites.wrapBorder(new JScrollPane(table), " Библиотеки "), BorderLayout.CENTER);
        }

        @Override
        protected void initActions()
        {
            new AbstractBGUPanel.DefaultAction(this, "new", "Создать библиотеку")
            {
                @Override
                public void actionPerformedImpl(ActionEvent e) throws Exception
                {
                    editorPanel.performAction("new");
                }
            };

            new AbstractBGUPanel.DefaultAction(this, "edit", "Редактировать библиотеку")
            {
                @Override
                public void actionPerformedImpl(ActionEvent e) throws Exception
                {
                    editorPanel.performAction("edit");
                }
            };

            new AbstractBGUPanel.DefaultAction(this, "delete", "Удалить библиотеку")
            {
                @Override
                public void actionPerformedImpl(ActionEvent e) throws Exception
                {
                    // With no selected row the action does nothing, and no dialog is shown.
                    ScriptLibrary lib = model.getSelectedRow();
                    // Deletion needs an explicit YES; NO or closing the dialog leaves the library
                    // in place.
                    if (lib != null && JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Вместе с библиотекой удаляются все её бэкапы. Вы действительно хотите удалить библиотеку?", "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                        try
                        {
                            ((ScriptService) ((ClientContext) getContext()).
                                getPort(ScriptService.class)).deleteLibrary(lib.getId());
                            // The list is reloaded only after a successful delete; on a
                            // BGException the table keeps its old rows and the error is shown.
                            performAction("refresh");
                        }
                        catch (BGException ex)
                        {
                            ClientUtils.showErrorMessageDialog(ex);
                        }
                }
            };

            new AbstractBGUPanel.DefaultAction(this, "refresh", "Обновить")
            {
                @Override
                public void actionPerformedImpl(ActionEvent e) throws Exception
                {
                    model.setData(((ScriptService) ((ClientContext) getContext()).
                            getPort(ScriptService.class)).pureList());
                }
            };
        }
    }

    /**
     * Edits one library's name, description and code, and saves it through a validate-then-save
     * pair of requests.
     */
    class Editor extends BGUPanel
    {
        private BGTextField name;
        private BGTextField title;
        private BSHEditor script;

        /**
         * Revision that was current when the library was loaded or last saved; isActual compares
         * its time with the server's latest to detect concurrent edits.
         */
        private Revision currentRevision;
        /**
         * Library id as text; "-1" marks a library not yet saved, which isActual, the backup and
         * the history actions treat specially.
         */
        private String currentId;

        public Editor()
        {
            super(new BorderLayout());
            setName("editor");
        }

        @Override
        protected void jbInit()
        {
            setLayout(new GridBagLayout());
            name = new BGTextField();
            title = new BGTextField();
            script = new BSHEditor();

            add(BGSwingUtilites.wrapBorder(name, " Имя "), new GridBagConstraints(0, 0, 1, 1, 0.3, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            add(BGSwingUtilites.wrapBorder(title, " Описание "), new GridBagConstraints(1, 0, 1, 1, 0.7, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            add(BGSwingUtilites.wrapBorder(script, " Код "), new GridBagConstraints(0, 1, 2, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

            setBorder(new BGTitleBorder(" Редактирование "));

            // Any keystroke in any of the three fields enables the Save action, and that enabled
            // state is what the close action treats as unsaved changes.
            DocumentListener dlistener = new DocumentListener() {
                public void changedUpdate(DocumentEvent e) {buttonChange(true);}
                public void insertUpdate(DocumentEvent e) {buttonChange(true);}
                public void removeUpdate(DocumentEvent e) {buttonChange(true);}
            };

            script.getTextPane().getDocument().addDocumentListener(dlistener);
            title.getDocument().addDocumentListener(dlistener);
            name.getDocument().addDocumentListener(dlistener);

            // Starts with Save disabled, since the fields are still empty and nothing has been
            // changed.
            buttonChange(false);
        }

        /**
         * Builds the "ScriptLibraryUpdate" request from the current fields; the ok action sends it
         * twice, once with validate=1 and once without.
         */
        private Request newRequest()
        {
            Request req = ((ClientContext) getContext()).newRequest("ScriptLibraryUpdate");
            req.setAttribute("id", currentId);
            req.setAttribute("name", name.getText());
            req.setAttribute("title", title.getText());
            req.setAttribute("script", script.getText());
            return req;
        }

        @Override
        protected void initActions()
        {
            getActionMap().put("left.backup", new BGUAction("left.backup", "Сохранить резервную копию") {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    // A new library has id -1, so the scriptId > 0 check means a backup can only
                    // be made of a library already saved.
                    Integer scriptId = Integer.valueOf(currentId);
                    if (scriptId > 0)
                    {
                        // A cancelled input dialog gives a null comment, which is passed on
                        // unchanged; the backup is still sent.
                        String comment = JOptionPane.showInputDialog("Укажите комментарий");
                        try
                        {
                            ScriptBackup backup = new ScriptBackup();
                            // Id -1 together with type 2 asks for a new backup record; type 2
                            // matches the type passed to ScriptHistoryPanel, so this backup
                            // appears in that list.
                            backup.setId(-1);
                            backup.setScriptId(scriptId);
                            backup.setComment(comment);
                            backup.setTitle(title.getText());
                            backup.setScript(script.getText());
                            backup.setType(2);
                            ((ScriptService) (((ClientContext) getContext()).getPort(ScriptService.class))).backup(backup);

                        }
                        catch(BGException ex)
                        {
                            ClientUtils.showErrorMessageDialog(ex);
                        }
                    }
                }
            });

            getActionMap().put("left.history", new BGUAction("left.history", "История") {
                @Override
                public void actionPerformed(ActionEvent e)
                {
                    Integer scriptId = Integer.valueOf(currentId);
                    if (scriptId > 0)
                    {
                        // The history panel reads currentId during its refresh, so the id must be
                        // set before refresh and before the form is shown.
                        shPanel.currentId = scriptId;
                        shPanel.performAction("refresh");
                        bgEditor.show("history");
                    }
                }
            });

            new DefaultAction(this, "ok", "Сохранить") {
                @Override
                public void actionPerformedImpl(ActionEvent e) throws Exception
                {
                    // First pass: the same update request marked validate=1, whose answer carries
                    // only validation results on the root element.
                    Request req = newRequest();
                    req.setAttribute("validate", "1");
                    Document doc = ((ClientContext) getContext()).getDocument(req);

                    if(ClientUtils.checkStatus(doc))
                    {
                        Element rootNode = doc.getDocumentElement();

                        String validationError = rootNode.getAttribute("validationError");
                        if(Utils.notBlankString(validationError))
                        {
                            // The error's end line and column default to -1 when the server does
                            // not send them, and both are used to place the cursor in the code
                            // editor.
                            int line = Utils.parseInt(rootNode.getAttribute("validationErrorEndLine"), -1);
                            int column = Utils.parseInt(rootNode.getAttribute("validationErrorEndColumn"), -1);

                            validationError += "\nСохранить скрипт?";
                            // Only YES saves anyway. NO, and also closing the
                            // dialog (CLOSED_OPTION, -1), stop the save.
                            if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), validationError, "Ошибка валидации скрипта", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION)
                            {
                                // The caret is moved to the end of the failing fragment so the
                                // user sees where validation stopped before correcting it.
                                script.select(line, column, line, column);
                                return;
                            }
                            else
                            {
                                // Saving despite the error still moves the caret to the error
                                // position.
                                script.select(line, column, line, column);
                            }
                        }

                        // Second pass, the real save, runs only when isActual agrees: either the
                        // library is new, or its server revision is unchanged, or the user
                        // confirmed overwriting another user's change.
                        if (isActual())
                        {
                            req = newRequest();
                            doc = getDocument(req);
                            if (ClientUtils.checkStatus(doc))
                            {
                                // The saved revision becomes the new baseline for the next
                                // isActual check; its id replaces currentId, so a new library, for
                                // example, goes from "-1" to the id the server assigned.
                                currentRevision = JAXBUtils.unmarshal(doc, "/data/revision", Revision.class);
                                currentId = String.valueOf(currentRevision.getId());
                                // After a save the name is locked and backup and history become
                                // available, and Save is disabled until the next edit.
                                scriptIsExist(true);
                                buttonChange(false);
                            }
                        }
                    }
                }
            };

            new DefaultAction(this, "close", "Закрыть") {
                @Override
                public void actionPerformedImpl(ActionEvent e) throws Exception
                {
                    //если скрипт был изменен, спрашиваем сохранить или нет
                    if(getActionMap().get("ok").isEnabled()
                            && JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Сохранить изменения?", "Подтверждение", JOptionPane.YES_NO_OPTION)==JOptionPane.YES_OPTION)
                    {
                        // Runs the full save path, so validation and version dialogs can still
                        // appear from here.
                        getActionMap().get("ok").actionPerformed(e);
                    }
                    // Returns to the parent form whatever the answer and whatever the save's
                    // outcome.
                    getParentAction().actionPerformed(e);
                }
            };

            new DefaultAction(this, "new", "Новая библиотека") {
                @Override
                public void actionPerformedImpl(ActionEvent e) throws Exception
                {
                    // When the editor is already visible, the new-library reset is skipped and
                    // only the "nothing" action runs, so unsaved text in the open editor is not
                    // cleared.
                    if (isShowing())
                    {
                        performAction("nothing");
                        return;
                    }
                    title.setText("");
                    script.setText("");
                    // "-1" marks the library as unsaved, which makes isActual skip the version
                    // check and disables backup and history through the id > 0 checks.
                    currentId = "-1";
                    name.setText("");
                    scriptIsExist(false);
                    // Must follow the setText calls, because each of them fires the document
                    // listener and would otherwise leave Save enabled on an untouched form.
                    buttonChange(false);
                    performActionOpen();
                }
            };

            new DefaultAction(this, "edit", "Редактирование библиотеки") {
                @Override
                public void actionPerformedImpl(ActionEvent e) throws Exception
                {
                    if (isShowing())
                    {
                        performAction("nothing");
                        return;
                    }

                    // The selected table row only supplies the id; the fields are then filled from
                    // a fresh server copy fetched by getLastLibrary.
                    ScriptLibrary lib = scriptLibraryPanel.model.getSelectedRow();
                    currentId = (lib != null) ? String.valueOf(lib.getId()) : null;
                    if (currentId != null)
                    {
                        // With a failed fetch (null) the editor is not opened, and the error has
                        // already been shown by getLastLibrary.
                        lib = getLastLibrary();
                        if(lib != null)
                        {
                            currentId = String.valueOf(lib.getId());
                            name.setText(lib.getName());
                            title.setText(lib.getTitle());
                            script.setText(lib.getScript());
                            // The revision loaded with the library becomes the baseline that
                            // isActual compares on save.
                            currentRevision = lib.getRevision();
                            scriptIsExist(true);
                            buttonChange(false);
                            performActionOpen();
                        }
                    }
                }
            };
        }

        /**
         * Decides whether the second save request may be sent. A new library ("-1") always may; a
         * failed revision fetch blocks the save.
         */
        private boolean isActual()
        {
            if(currentId.equals("-1"))
            {
                return true;
            }
            Revision sl = getLastRevision();
            if(sl == null)
            {
                return false;
            }

            // Example: the library was loaded when its revision time was T1, and another user then
            // saved it at T2; the times differ, so the user is asked whether to overwrite that
            // user's change.
            Date newTimeRevision = sl.getTimeRevision();
            Date oldTimeRevision = currentRevision.getTimeRevision();

            // With no time on the server's revision no comparison is made and the save goes ahead;
            // a null local time against a non-null server time counts as a change.
            if(newTimeRevision != null)
            {
                if(oldTimeRevision == null || oldTimeRevision.compareTo(newTimeRevision) != 0)
                {
                    return JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Скрипт был изменен " + sl.getUserName() + " пока вы правили, все равно сохранить?", "Контроль версий", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
                }
            }
            return true;
        }

        /**
         * Fetches the current state of library currentId from ScriptService; a BGException is
         * shown to the user and turned into null.
         */
        private ScriptLibrary getLastLibrary()
        {
            Integer scriptId = Integer.valueOf(currentId);
            if (scriptId != null)
            {
                try
                {
                    ScriptService port = (ScriptService) ((ClientContext) getContext()).getPort(ScriptService.class);
                    return port.getLibrary(scriptId);
                }
                catch (BGException ex)
                {
                    ClientUtils.showErrorMessageDialog(ex);
                    return null;
                }
            }
            return null;
        }

        /**
         * Fetches the latest revision of library currentId for isActual; as in getLastLibrary, a
         * BGException is shown and null is returned.
         */
        private  Revision getLastRevision()
        {
            Integer scriptId = Integer.valueOf(currentId);
            if (scriptId != null)
            {
                try
                {
                    ScriptService port = (ScriptService) ((ClientContext) getContext()).getPort(ScriptService.class);
                    return port.getRevision(scriptId);
                }
                catch (BGException ex)
                {
                    ClientUtils.showErrorMessageDialog(ex);
                    return null;
                }
            }
            return null;
        }

        private void buttonChange(boolean enable)
        {
            Action okButton = getActionMap().get("ok");
            // Changes the action's state only when it differs, so repeated keystrokes do not set
            // the same value again.
            if(okButton.isEnabled() != enable)
            {
                okButton.setEnabled(enable);
            }
        }

        private void scriptIsExist(boolean exist)
        {
            // Once a library exists on the server its name can no longer be edited here, while
            // description and code stay editable.
            name.setEditable(!exist);
            getActionMap().get("left.backup").setEnabled(exist);
            getActionMap().get("left.history").setEnabled(exist);
        }
    }

    /**
     * Lists backups of one script, filtered by the id set from the editor and by the type fixed at
     * construction, and opens a selected backup in the view form.
     */
    class ScriptHistoryPanel extends BGUPanel
    {
        /**
         * Set by the editor's history action before each refresh; the listing depends on it.
         */
        protected int currentId;
        /**
         * Backup type passed to listBackup; this tab builds the panel with 2, the same type the
         * editor's backup action writes.
         */
        private int scriptType;

        private BGUTable table;

        private BGTableModel<ScriptBackup> model = new BGTableModel<ScriptBackup>("script_backup")
        {
            @Override
            protected void initColumns()
            {
                addColumnId();
                addColumn("Время", 150, 150, 220, "time", true);
                addColumn("Пользователь", 150, 150, 220, "userName", true);
                addColumn("Описание", 300, 300, 400, "title", false);
                addColumn("Комментарий", 140, 140, -1, "comment", false);
            }

            @Override
            public Object getValue(ScriptBackup val, int column) throws BGException
            {
                // Column 0 is the id column from addColumnId, so column 1 is "Время", shown as the
                // revision time in day.month.year hours:minutes:seconds form; every other column
                // uses the model's default value lookup.
                if(column == 1)
                {
                    return TimeUtils.format(val.getTimeRevision(), "dd.MM.yyyy HH:mm:ss");
                }
                else
                {
                    return super.getValue(val, column);
                }
            }
        };

        public ScriptHistoryPanel(int type)
        {
            super(new BorderLayout());
            setName("history");
            scriptType = type;
        }

        @Override
        protected void jbInit()
        {
            table = new BGUTable(model);
            table.addMouseListener(new MouseAdapter()
            {
                @Override
                public void mouseClicked(MouseEvent e)
                {
                    if(e.getClickCount()==2 && SwingUtilities.isLeftMouseButton(e))
                    {
                        ScriptBackup selectedBackup = model.getSelectedRow();
                        // With no selected row the id is 0, which fails the > 0 test, so nothing
                        // opens.
                        int selectedBackupId = selectedBackup != null ? selectedBackup.getId() : 0;
                        if (selectedBackupId > 0)
                        {
                            // The viewer reads currentBackupId during refresh, so it is set first,
                            // then loaded, then shown.
                            viewer.currentBackupId = selectedBackupId;
                            viewer.performAction("refresh");
                            bgEditor.show("view");
                        }
                    }
                }
            });

            add(BGSwingUtilites.wrapBorder(new JScrollPane(table), " Резервные копии "), BorderLayout.CENTER);
        }

        @Override
        protected void initActions()
        {
            new AbstractBGUPanel.DefaultAction(this, "close", "Вернуться в редактор")
            {
                @Override
                public void actionPerformedImpl(ActionEvent e) throws Exception
                {
                    // Shows the editor again with its fields and Save state as they were before
                    // history was opened.
                    bgEditor.show("editor");
                }
            };

            new AbstractBGUPanel.DefaultAction(this, "delete", "Удалить бэкап")
            {
                @Override
                public void actionPerformedImpl(ActionEvent e) throws Exception
                {
                    // shPanel is this same panel, so this reads the selection of the backup table
                    // shown here.
                    ScriptBackup backup = shPanel.model.getSelectedRow();
                    if (backup != null && JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Вы действительно хотите удалить бэкап?", "Удаление", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                        try
                        {
                            ((ScriptService) ((ClientContext) getContext()).
                                getPort(ScriptService.class)).deleteBackup(backup.getId());
                            // The backup list is reloaded only after a successful delete.
                            performAction("refresh");
                        }
                        catch (BGException ex)
                        {
                            ClientUtils.showErrorMessageDialog(ex);
                        }
                }
            };

            new AbstractBGUPanel.DefaultAction(this, "refresh", "Обновить")
            {
                @Override
                public void actionPerformedImpl(ActionEvent e) throws Exception
                {
                    // Loads the backups that match both the current script id and this panel's
                    // script type.
                    model.setData(((ScriptService) ((ClientContext) getContext()).
                            getPort(ScriptService.class)).listBackup(currentId, scriptType));
                }
            };
        }
    }

    /**
     * Shows the description and code of one backup, chosen by currentBackupId, and returns to the
     * backup list.
     */
    public class ViewBackupPanel extends BGUPanel
    {
        /**
         * Set by the history panel's double click before "refresh" is run.
         */
        protected int currentBackupId;

        private BGTextField title;
        private BSHEditor script;

        public ViewBackupPanel()
        {
            super(new GridBagLayout());
            setName("view");
        }

        @Override
        protected void jbInit()
        {
            title = new BGTextField();
            script = new BSHEditor();

            add(BGSwingUtilites.wrapBorder(title, " Описание "), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            add(BGSwingUtilites.wrapBorder(script, " Код "), new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
        }

        @Override
        protected void initActions()
        {
            new DefaultAction(this, "close", "Закрыть") {
                @Override
                public void actionPerformedImpl(ActionEvent e) throws Exception
                {
                    // Goes back to the backup list, which keeps the rows it had before the backup
                    // was opened.
                    bgEditor.show("history");
                }
            };

            new DefaultAction(this, "refresh", "Обновить") {
                @Override
                public void actionPerformedImpl(ActionEvent e) throws Exception
                {
                    // Reloads the backup from the server on each refresh, so the fields always
                    // match the currentBackupId set beforehand.
                    ScriptBackup backup = ((ScriptService) ((ClientContext) getContext()).
                            getPort(ScriptService.class)).getBackup(currentBackupId);
                    title.setText(backup.getTitle());
                    script.setText(backup.getScript());
                }
            };
        }
    }
}
