/*
 * Provides a Swing tab for managing script libraries on the server through the ScriptService port
 * and the "ScriptLibraryUpdate" request. Four forms share one BGEditor and are switched by the
 * names they set on themselves: the library list ("table"), the editor ("editor"), the backup list
 * ("history") and the backup viewer ("view"). Control moves forward by setting a field on the next
 * panel, running its "refresh" action, then showing it. Its "close" actions move back the same
 * way. The editor keeps the loaded library id and revision so that a save can first be validated
 * by the server and then checked against newer revisions.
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

/**
 * Tab-level new, edit and delete do no work of their own; each runs the action of the same name on
 * whichever form is current.
 */
public class ScriptLibraryTabPanel extends BGTabPanel {

	public static final String TAB_ID = "LibScriptFunctions";

	/**
	 * The "table" argument matches the name the list panel sets on itself, and init later shows
	 * that form.
	 */
	private BGEditor bgEditor = new BGEditor("table");

	private ScriptLibraryPanel scriptLibraryPanel;
	private Editor editorPanel;
	private ScriptHistoryPanel shPanel;
	private ViewBackupPanel viewer;

	public ScriptLibraryTabPanel() {
		super(TAB_ID, "Библиотеки скриптов");
		module = "script";

		setLayout(new BorderLayout());
		add(bgEditor, BorderLayout.CENTER);
		// EventHandler builds a listener that calls the no-argument setData() whenever the editor
		// fires an "edit" property change, so the list is reloaded from the server.
		bgEditor.addPropertyChangeListener("edit", EventHandler.create(PropertyChangeListener.class, this, "setData"));
	}

	@Override
	public void init(String module, int mid) {
		super.init(module, mid);

		// The forms must be created here, before setData() runs, because setData dereferences
		// scriptLibraryPanel, which is null until this line.
		bgEditor.addForm(scriptLibraryPanel = new ScriptLibraryPanel());
		bgEditor.addForm(editorPanel = new Editor());
		// backup type 2 - script library
		bgEditor.addForm(shPanel = new ScriptHistoryPanel(2));
		bgEditor.addForm(viewer = new ViewBackupPanel());
		bgEditor.show("table");

		setData();
	}

	@Override
	public void setData() {
		scriptLibraryPanel.performAction("refresh");
	}

	/**
	 * The cast holds because all four forms added in init are BGUPanel subclasses.
	 */
	@Override
	public void editItem() {
		((BGUPanel)bgEditor.getCurrentForm()).performAction("edit");
	}


	@Override
	public void newItem() {
		((BGUPanel)bgEditor.getCurrentForm()).performAction("new");
	}

	@Override
	public void deleteItem() {
		((BGUPanel)bgEditor.getCurrentForm()).performAction("delete");
	}

	/**
	 * Lists libraries; its new and edit actions only forward to the editor form.
	 */
	class ScriptLibraryPanel extends BGUPanel {

		private BGUTable table;
		/**
		 * Columns bind to the ScriptLibrary properties "name" and "title" after the id column; the
		 * description column is given -1 as its maximum width.
		 */
		private BGTableModel<ScriptLibrary> model = new BGTableModel<ScriptLibrary>("script_lib") {
			@Override
			protected void initColumns() {
				addColumnId();
				addColumn("Имя", 120, 120, 200, "name", true);
				addColumn("Описание", 140, 140, -1, "title", true);
			}
		};

		public ScriptLibraryPanel() {
			super(new BorderLayout());
			setName("table");
		}

		@Override
		protected void jbInit() {
			table = new BGUTable(model);
			// A left double-click opens the editor on the selected row, the same as the "edit"
			// action.
			table.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e))
						editorPanel.performAction("edit");
				}
			});
			setLayout(new BorderLayout());
			add(BGSwingUtilites.wrapBorder(new JScrollPane(table), " Библиотеки "), BorderLayout.CENTER);
		}

		@Override
		protected void initActions() {
			new AbstractBGUPanel<ClientContext, BGUPanel>.DefaultAction("new", "Создать библиотеку") {
				@Override
				public void actionPerformedImpl(ActionEvent e) throws Exception {
					editorPanel.performAction("new");
				}
			};

			new AbstractBGUPanel<ClientContext, BGUPanel>.DefaultAction("edit", "Редактировать библиотеку") {
				@Override
				public void actionPerformedImpl(ActionEvent e) throws Exception {
					editorPanel.performAction("edit");
				}
			};

			new AbstractBGUPanel<ClientContext, BGUPanel>.DefaultAction("delete", "Удалить библиотеку") {
				@Override
				public void actionPerformedImpl(ActionEvent e) throws Exception {
					// scriptLibraryPanel.model is this panel's own model, read through the outer
					// field.
					ScriptLibrary lib = scriptLibraryPanel.model.getSelectedRow();
					if (lib != null) {
						// Only a YES answer deletes. On a BGException the error is shown and the
						// list is not refreshed, so the row stays visible.
						if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame()
								, "Вместе с библиотекой удалятся все её бэкапы. Вы действительно хотите удалить библиотеку?"
								, "Удаление"
								, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
							try {
								getContext().getPort(ScriptService.class).deleteLibrary(lib.getId());
								performAction("refresh");
							} catch (BGException be) {
								ClientUtils.showErrorMessageDialog(be);
							}
						}
					}
				}
			};

			new AbstractBGUPanel<ClientContext, BGUPanel>.DefaultAction("refresh", "Обновить") {
				@Override
				public void actionPerformedImpl(ActionEvent e) throws Exception {
					// Replaces the whole table content with the server's pureList result.
					model.setData(getContext().getPort(ScriptService.class).pureList());
				}
			};
		}
	}

	/**
	 * Edits one library. currentId is kept as a string, and "-1" marks a library not yet saved.
	 * currentRevision holds the revision last loaded or saved, and isActual compares against it.
	 */
	class Editor extends BGUPanel {

		private BGTextField name;
		private BGTextField title;
		private BSHEditor script;
		private Revision currentRevision;
		private String currentId;

		public Editor() {
			super(new BorderLayout());
			setName("editor");
		}

		@Override
		protected void jbInit() {
			setLayout(new GridBagLayout());
			name = new BGTextField();
			title = new BGTextField();
			script = new BSHEditor();

			add(BGSwingUtilites.wrapBorder(name, " Имя "), new GridBagConstraints(0, 0, 1, 1, 0.3d, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			add(BGSwingUtilites.wrapBorder(title, " Описание "), new GridBagConstraints(1, 0, 1, 1, 0.7d, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

			add(BGSwingUtilites.wrapBorder(script, " Код "), new GridBagConstraints(0, 1, 2, 1, 1.0d, 1.0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

			setBorder(new BGTitleBorder(" Редактирование "));

			// One listener serves all three documents, so any typing in name, description or code
			// enables "ok", the save action.
			DocumentListener dlistener = new DocumentListener() {
				@Override
				public void changedUpdate(DocumentEvent e) {
					buttonChange(true);
				}

				@Override
				public void insertUpdate(DocumentEvent e) {
					buttonChange(true);
				}

				@Override
				public void removeUpdate(DocumentEvent e) {
					buttonChange(true);
				}
			};
			script.getTextPane().getDocument().addDocumentListener(dlistener);
			title.getDocument().addDocumentListener(dlistener);
			name.getDocument().addDocumentListener(dlistener);

			// Starts with save disabled until the first edit.
			buttonChange(false);
		}

		/**
		 * Builds the save request from the current form fields. For a new library the id sent is
		 * "-1".
		 */
		private Request newRequest() {
			Request req = getContext().newRequest("ScriptLibraryUpdate");

			req.setAttribute("id", currentId);
			req.setAttribute("name", name.getText());
			req.setAttribute("title", title.getText());
			req.setAttribute("script", script.getText());

			return req;
		}

		@Override
		protected void initActions() {
			// Works only for a saved library (positive id). If the comment dialog is cancelled,
			// showInputDialog returns null and the backup is still sent with a null comment. Type
			// 2 matches the filter the history panel was built with.
			getActionMap().put("left.backup", new BGUAction("left.backup", "Сохранить резервную копию") {
				@Override
				public void actionPerformed(ActionEvent e) {
					Integer scriptId = Integer.valueOf(currentId);
					if (scriptId > 0) {
						String comment = JOptionPane.showInputDialog("Укажите комментарий");
						try {
							ScriptBackup backup = new ScriptBackup();
							backup.setId(-1);
							backup.setScriptId(scriptId);
							backup.setComment(comment);
							backup.setTitle(title.getText());
							backup.setScript(script.getText());
							backup.setType(2);
							getContext().getPort(ScriptService.class).backup(backup);
						} catch(BGException be) {
							ClientUtils.showErrorMessageDialog(be);
						}
					}
				}
			});

			// shPanel.currentId must be set before its "refresh" runs, because refresh passes that
			// field to listBackup.
			getActionMap().put("left.history", new BGUAction("left.history", "История") {
			@Override
				public void actionPerformed(ActionEvent e) {
					Integer scriptId = Integer.valueOf(currentId);
					if (scriptId > 0) {
						shPanel.currentId = scriptId;
						shPanel.performAction("refresh");
						bgEditor.show("history");
					}
				}
			});

			// Saving takes two round trips. The first request carries validate=1, and the reply's
			// root element may report a validationError with its end line and column. If the user
			// still wants to save and isActual agrees, a fresh request without the validate flag
			// performs the save.
			new AbstractBGUPanel<ClientContext, BGUPanel>.DefaultAction("ok", "Сохранить") {
				@Override
				public void actionPerformedImpl(ActionEvent e) throws Exception {
					Request req = newRequest();
					req.setAttribute("validate", "1");
					Document doc = getContext().getDocument(req);
					if (ClientUtils.checkStatus(doc)) {
						Element rootNode = doc.getDocumentElement();
						String validationError = rootNode.getAttribute("validationError");
						if (Utils.notBlankString(validationError)) {
							// A missing or unparsable position becomes -1 for both line and
							// column.
							int line2 = Utils.parseInt(rootNode.getAttribute("validationErrorEndLine"), -1);
							int column2 = Utils.parseInt(rootNode.getAttribute("validationErrorEndColumn"), -1);

							validationError = validationError + "\nСохранить скрипт?";

							// Either answer moves the caret to the end of the reported error. Only
							// YES goes on with the save.
							if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), validationError, "Ошибка валидации скрипта", JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
								script.select(line2, column2, line2, column2);
								return;
							} else {
								script.select(line2, column2, line2, column2);
							}
						}

						if (isActual()) {
							req = newRequest();
							doc = ScriptLibraryTabPanel.this.getDocument(req);
							if (ClientUtils.checkStatus(doc)) {
								// The server returns the stored revision. For a new library
								// currentId moves from "-1" to the revision's id, for example
								// "15". After that the name field is locked and backup and history
								// become available.
								currentRevision = JAXBUtils.unmarshal(doc, "/data/revision", Revision.class);
								currentId = String.valueOf(currentRevision.getId());
								scriptIsExist(true);
								buttonChange(false);
							}
						}
					}
				}
			};

			// When save is still enabled, meaning there are unsaved edits, the user is offered a
			// save first. getParentAction runs afterwards whatever the save outcome.
			new AbstractBGUPanel<ClientContext, BGUPanel>.DefaultAction("close", "Закрыть") {
				@Override
				public void actionPerformedImpl(ActionEvent e) throws Exception {
					if (getActionMap().get("ok").isEnabled()) {
						if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Сохранить изменения?",
								"Подтверждение", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
							getActionMap().get("ok").actionPerformed(e);
					}

					getParentAction().actionPerformed(e);
				}
			};

			// When the editor is already showing, only "nothing" runs, so unsaved work is not
			// cleared.
			new AbstractBGUPanel<ClientContext, BGUPanel>.DefaultAction("new", "Новая библиотека") {
				@Override
				public void actionPerformedImpl(ActionEvent e) throws Exception {
					if (isShowing()) {
						performAction("nothing");
						return;
					}

					title.setText("");
					script.setText("");
					currentId = "-1";
					name.setText("");

					// Clearing the fields fires the document listener, which enables save.
					// buttonChange(false) must therefore come after the setText calls to leave
					// save disabled.
					scriptIsExist(false);
					buttonChange(false);
					performActionOpen();
				}
			};

			// The selected row is used only for its id. The full library, including code and
			// revision, is then fetched again from the server. Nothing opens if no row is selected
			// or the fetch fails.
			new AbstractBGUPanel<ClientContext, BGUPanel>.DefaultAction("edit", "Редактирование библиотеки") {
				@Override
				public void actionPerformedImpl(ActionEvent e) throws Exception {
					if (isShowing()) {
						performAction("nothing");
						return;
					}

					ScriptLibrary lib = scriptLibraryPanel.model.getSelectedRow();
					currentId = lib != null ? String.valueOf(lib.getId()) : null;

					if (currentId != null) {
						lib = getLastLibrary();
						if (lib != null) {
							currentId   = String.valueOf(lib.getId());
							name.setText(lib.getName());
							title.setText(lib.getTitle());
							script.setText(lib.getScript());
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
		 * Returns whether the save may go ahead: new libraries always may. A null revision from
		 * the server, which happens when the fetch fails, blocks the save.
		 */
		private boolean isActual() {
			if (currentId.equals("-1"))
				return true;

			Revision sl = getLastRevision();
			if (sl == null)
				return false;

			Date newTimeRevision = sl.getTimeRevision();
			Date oldTimeRevision = currentRevision.getTimeRevision();

			// Example: the editor loaded a revision stamped T1 and the server now reports T2 ≠ T1.
			// The user is asked whether to overwrite the other user's change. If the server time
			// is null, the save proceeds without asking.
			if (newTimeRevision != null && (oldTimeRevision == null || oldTimeRevision.compareTo(newTimeRevision) != 0)) {
				return JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(),
						"Скрипт был изменен "+sl.getUserName()+
						" пока вы правили, все равно сохранить?",
						"Контроль версий", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
			}

			return true;
		}

		/**
		 * Any BGException is shown to the user and turned into a null result, which callers treat
		 * as "stop".
		 */
		private ScriptLibrary getLastLibrary() {
			Integer scriptId = Integer.valueOf(currentId);
			if (scriptId != null) {
				try {
					return getContext().getPort(ScriptService.class).getLibrary(scriptId);
				} catch (BGException be) {
					ClientUtils.showErrorMessageDialog(be);
					return null;
				}
			}
			return null;
		}

		private Revision getLastRevision() {
			Integer scriptId = Integer.valueOf(currentId);
			if (scriptId != null) {
				try {
					return getContext().getPort(ScriptService.class).getRevision(scriptId);
				} catch (BGException be) {
					ClientUtils.showErrorMessageDialog(be);
					return null;
				}
			}
			return null;
		}

		/**
		 * Touches the action only when its state actually changes.
		 */
		private void buttonChange(boolean enable) {
			Action okButton = getActionMap().get("ok");
			if (okButton.isEnabled() != enable) {
				okButton.setEnabled(enable);
			}
		}

		/**
		 * The name can be typed only for a new library. Backup and history need a stored id, so
		 * they are enabled only for existing libraries.
		 */
		private void scriptIsExist(boolean exist) {
			name.setEditable(!exist);
			getActionMap().get("left.backup").setEnabled(exist);
			getActionMap().get("left.history").setEnabled(exist);
		}

	}

	/**
	 * Lists backups of one script. currentId is filled in by the editor before refresh. scriptType
	 * is fixed at construction, and init passes 2.
	 */
	class ScriptHistoryPanel extends BGUPanel {

		protected int currentId;
		private int scriptType;

		private BGUTable table;
		private BGTableModel<ScriptBackup> model = new BGTableModel<ScriptBackup>("script_backup") {
			@Override
			protected void initColumns() {
				addColumnId();
				addColumn("Время", 150, 150, 220, "time", true);
				addColumn("Пользователь", 150, 150, 220, "userName", true);
				addColumn("Описание", 300, 300, 400, "title", false);
				addColumn("Комментарий", 140, 140, -1, "comment", false);
			}

			@Override
			public Object getValue(ScriptBackup val, int column) throws BGException {
				// Column 1 is the time column that follows the id column. It is formatted from
				// timeRevision as day.month.year hours:minutes:seconds. Other columns use the
				// default property lookup.
				if (column == 1)
					return TimeUtils.format(val.getTimeRevision(), "dd.MM.yyyy HH:mm:ss");
				else return super.getValue(val, column);
			}

		};

		public ScriptHistoryPanel(int type) {
			super(new BorderLayout());
			setName("history");
			scriptType = type;
		}

		@Override
		protected void jbInit() {
			table = new BGUTable(model);
			table.addMouseListener(new MouseAdapter() {
				public void mouseClicked(MouseEvent e) {
					// A left double-click on a row with a positive id hands that id to the viewer,
					// reloads it and switches to the "view" form.
					if (e.getClickCount() == 2 && SwingUtilities.isLeftMouseButton(e)) {
						ScriptBackup selected = model.getSelectedRow();
						if (selected == null) {
							return;
						}
						int selectedBackupId = selected.getId();
						if (selectedBackupId > 0) {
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
		protected void initActions() {
			new AbstractBGUPanel<ClientContext, BGUPanel>.DefaultAction("close", "Вернуться в редактор") {
				@Override
				public void actionPerformedImpl(ActionEvent e) throws Exception {
					bgEditor.show("editor");
				}
			};

			new AbstractBGUPanel<ClientContext, BGUPanel>.DefaultAction("delete", "Удалить бэкап") {
				@Override
				public void actionPerformedImpl(ActionEvent e) throws Exception {
					// shPanel.model is this panel's own model, reached through the outer field.
					ScriptBackup backup = shPanel.model.getSelectedRow();
					if (backup != null) {
						if (JOptionPane.showConfirmDialog(JOptionPane.getRootFrame()
								, "Вы действительно хотите удалить бэкап?"
								, "Удаление"
								, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION) {
							try {
								getContext().getPort(ScriptService.class).deleteBackup(backup.getId());
								performAction("refresh");
							} catch (BGException be) {
								ClientUtils.showErrorMessageDialog(be);
							}
						}
					}
				}
			};

			new AbstractBGUPanel<ClientContext, BGUPanel>.DefaultAction("refresh", "Обновить") {
				@Override
				public void actionPerformedImpl(ActionEvent e) throws Exception {
					// Lists backups for the current script id, filtered by the type this panel was
					// built with.
					model.setData(getContext().getPort(ScriptService.class).listBackup(currentId, scriptType));
				}
			};
		}
	}

	/**
	 * Shows the description and code of one backup. "close" returns to the history list.
	 */
	public class ViewBackupPanel extends BGUPanel {

		protected int currentBackupId;

		private BGTextField title;
		private BSHEditor script;

		public ViewBackupPanel() {
			super(new GridBagLayout());
			setName("view");
		}

		@Override
		protected void jbInit() {
			title = new BGTextField();
			script = new BSHEditor();

			add(BGSwingUtilites.wrapBorder(title, " Описание "), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
			add(BGSwingUtilites.wrapBorder(script, " Код "), new GridBagConstraints(0, 1, 1, 1, 1.0d, 1.0d, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		}

		@Override
		protected void initActions() {
			new AbstractBGUPanel<ClientContext, BGUPanel>.DefaultAction("close", "Закрыть") {
				@Override
				public void actionPerformedImpl(ActionEvent e) throws Exception {
					bgEditor.show("history");
				}
			};

			new AbstractBGUPanel<ClientContext, BGUPanel>.DefaultAction("refresh", "Обновить") {
				@Override
				public void actionPerformedImpl(ActionEvent e) throws Exception {
					// currentBackupId must already be set by the history panel's double-click
					// handler, because this reads it without checking.
					ScriptBackup backup = getContext().getPort(ScriptService.class).getBackup(currentBackupId);
					title.setText(backup.getTitle());
					script.setText(backup.getScript());
				}
			};
		}
	}

}
