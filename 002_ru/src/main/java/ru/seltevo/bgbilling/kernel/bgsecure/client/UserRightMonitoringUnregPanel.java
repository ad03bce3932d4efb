/*
 * Shows, in a paged table, the request records that RoleService returns as unregistered, and
 * offers buttons to recheck them, clear them, or build a text report. The "refresh" action is the
 * one path that loads the table: it sends the current page from the pages control, fills the table
 * model, replaces the page and updates the record count label. Page changes and the recheck and
 * clear buttons all end by calling it. The report button fetches records without a page, along
 * with version data from LicenseService, and groups them by module id. The nested table model
 * turns module ids and user ids into readable titles, using a user directory that is loaded on
 * first use and kept in a field.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.client;

import seltevo.billing.module.common.BGTextArea;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.json.JSONObject;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.license.common.service.LicenseService;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UnregRequestRecord;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.common.Utils;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.SearchResult;

public class UserRightMonitoringUnregPanel extends BGUPanel {

	/**
	 * Shows the total record count of the last search, formatted by refresh.
	 */
	private final JLabel recordCountLabel = new JLabel("");
	/**
	 * Its current page is sent with each search, and it is then replaced by the page the server
	 * returns.
	 */
	private final BGControlPanelPages pages = new BGControlPanelPages();

	/**
	 * Created in jbInit and stays null until then, so refresh must not run before initialisation.
	 */
	private UnregRequestLogTableModel logTableModel = null;
	/**
	 * Stays null until a load succeeds, so a failed load is retried on the next lookup.
	 */
	private Directory<UserInfo> userDirectory;

	@Override
	protected void jbInit() throws Exception {
		logTableModel = new UnregRequestLogTableModel();
		BGUTable table = new BGUTable(logTableModel);

		setLayout(new GridBagLayout());
		// The control row has no vertical weight, so the table below, with weighty 1, takes all
		// extra height.
		add(getUnregRequestControlPanel(), new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		add(new JScrollPane(table), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
	}

	private JPanel getUnregRequestControlPanel() {

		// Only property changes whose name starts with "to" reload the table; any other property
		// change from the pages control is ignored.
		pages.addPropertyChangeListener(event -> {
            if (event.getPropertyName().startsWith("to")) {
                performAction("refresh");
            }
        });

		JButton b1 = new JButton("Перепроверить");
		b1.addActionListener(e -> {
            try {
                // If the recheck call throws, an error dialog is shown and the reload is skipped,
                // so the table keeps its old rows.
                getContext().<RoleService>getWebService(RoleService.class, 0).recheckUnregRequestRecordList();
                performAction("refresh");
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        });

		JButton b2 = new JButton("Очистить");
		b2.addActionListener(e -> {
            // Nothing is sent to the server unless the user confirms deleting all records.
            if (ClientUtils.confirmDelete("все записи")) {
                try {
                    getContext().<RoleService>getWebService(RoleService.class, 0).clearUnregRequestRecordList();
                    performAction("refresh");
                } catch (Exception ex) {
                    ClientUtils.showErrorMessageDialog(ex);
                }
            }
        });

		JButton b3 = new JButton("Отчет разработчикам");
		b3.addActionListener(event -> {
            try {
                StringBuilder builder = new StringBuilder();
				// The version data is parsed as JSON and read only in the kernel section, through
				// the pointers "/server/versionstring" and "/client/versionstring".
				final JSONObject json = new JSONObject(getContext().<LicenseService>getWebService(LicenseService.class, 0).aboutGet());

                // Passing a null page asks for records without the paging the table uses.
                final SearchResult<UnregRequestRecord> searchResult = getContext().<RoleService>getWebService(RoleService.class, 0).searchUnregRequestRecordList(null);
				// A set keeps each module id once, so each module gets exactly one section;
				// HashSet order means the section order is not fixed.
				final Set<String> moduleIds = new HashSet<>();
				searchResult.getList().forEach(record -> moduleIds.add(record.getModuleId()));

				for (String moduleId : moduleIds) {
					// The name comes from the first record with this id, with "?" as the fallback.
					final String moduleName = searchResult.getList().stream()
                            .filter(record -> record.getModuleId().equals(moduleId))
                            .findFirst().map(UnregRequestRecord::getModuleName)
                            .orElse("?");
					// Module id "0" gets two version lines instead of a banner with the module
					// name.
					if ("0".equals(moduleId)) {
						builder.append("server " + json.query("/server/versionstring") + "\n");
						builder.append("client " + json.query("/client/versionstring") + "\n\n");
					} else {
						builder.append("################### " + moduleName + " ###################\n\n");
					}

					// A sorted copy is made for each module; records of XML actions have no service.
					List<UnregRequestRecord> list = new ArrayList<>(searchResult.getList());
					// Null services sort first, so action records come before named services
					// within each section.
					list.sort(Comparator.comparing(UnregRequestRecord::getService, Comparator.nullsFirst(Comparator.naturalOrder())));

					list.stream().filter(record -> moduleId.equals(record.getModuleId()))
                            .forEach(record -> {
                                // Action records become mask lines and the rest become name and
                                // operation lines; for example, action "x" in module "m" gives
                                // <service id="" mask="module=m;action=x" title="x"/>.
                                if (record.getAction() != null) {
                                    builder.append("\t<service id=\"\" mask=\"module=")
                                            .append(record.getModuleName()).append(";action=")
                                            .append(record.getAction()).append("\" title=\"")
                                            .append(record.getAction()).append("\"/>\n");
                                } else {
                                    builder.append("\t<service id=\"\" name=\"")
                                            .append(record.getService()).append("\" operation=\"")
                                            .append(record.getOperation()).append("\" title=\"")
                                            .append(record.getOperation()).append("\"/>\n");
                                }
                            });
					builder.append("\n");
				}

				// The report is placed in a 30-row, 80-column text area inside a scroll pane, so
				// long reports fit in the dialog.
				final BGTextArea tea = new BGTextArea(30, 80);
				tea.setText(builder.toString());

				JOptionPane.showMessageDialog(JOptionPane.getRootFrame(), new JScrollPane(tea), "Отчет разработчикам", JOptionPane.INFORMATION_MESSAGE);
            } catch (Exception ex) {
                ClientUtils.showErrorMessageDialog(ex);
            }
        });

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(b1, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
		panel.add(b2, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
		panel.add(b3, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
		panel.add(recordCountLabel, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 5, 0, 5), 0, 0));
		panel.add(pages, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 15, 0, 5), 0, 0));
		return panel;
	}

	@Override
	protected void initActions() {
		new DefaultAction("refresh", "Обновить") {
			@Override
			public void actionPerformedImpl(ActionEvent actionEvent) throws Exception {
				// Searches with the page currently held by the pages control.
				SearchResult<UnregRequestRecord> searchResult = getContext().<RoleService>getWebService(RoleService.class, 0).searchUnregRequestRecordList(pages.getPage());
				logTableModel.setData(searchResult.getList());
				// Updating the control from the result keeps its page position and count in step
				// with the server.
				pages.setPage(searchResult.getPage());
				recordCountLabel.setText("Всего записей: " + Utils.formatInteger(searchResult.getPage().getRecordCount()));
			}
		};
		// New, edit and delete do nothing, including when the tabbed container forwards them to
		// this tab.
		new DefaultAction("new", "Новая запись") {
			@Override
			public void actionPerformedImpl(ActionEvent actionEvent) throws Exception {

			}
		};
		new DefaultAction("edit", "Редактировать запись") {
			@Override
			public void actionPerformedImpl(ActionEvent actionEvent) throws Exception {

			}
		};
		new DefaultAction("delete", "Удалить запись") {
			@Override
			public void actionPerformedImpl(ActionEvent actionEvent) throws Exception {

			}
		};
	}

	/**
	 * Loads the directory once on demand; if loading fails, it shows an error dialog and returns
	 * null, and callers must handle that.
	 */
	private Directory<UserInfo> getUserDirectory() {
		if (userDirectory == null) {
			try {
				userDirectory = this.<ClientContext>getContext().getDirectory(UserInfo.class);
			} catch (Exception ex) {
				ClientUtils.showErrorMessageDialog(ex);
			}
		}
		return userDirectory;
	}

	class UnregRequestLogTableModel extends BGTableModel<UnregRequestRecord> {
		public UnregRequestLogTableModel() {
			// The class name serves as the model's identifier.
			super(UnregRequestLogTableModel.class.getName());
		}

		@Override
		protected void initColumns() {
			// Each column identifier names a record property; any column not handled in getValueAt
			// is read by the base model through that identifier.
			addColumn("Дата регистрации", 180, 190, 200, "lastTime", true, DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS());
			addColumn("moduleId", 200, 300, 300, "moduleId", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Action", 200, 250, 300, "action", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Service", 200, 250, 300, "service", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Operation", 300, 350, 400, "operation", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("contractId", 100, 100, 100, "contractId", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Пользователь", 100, 100, -1, "userId", true, HorizontalAlignmentTableCellRenderer.LEFT());
		}

		@Override
		public Object getValueAt(UnregRequestRecord val, int column) throws BGException {
			final String id = getIdentifier(column);
			Object result;
			switch (id) {
				// For example, "0" gives "Kernel", "p12" gives "Плагин: name [#12]" after
				// stripping the "p", and "5" gives "Модуль: name [#5]".
				case "moduleId":
					String moduleId = val.getModuleId();
					if ("0".equals(moduleId)) {
						result = "Kernel";
					} else if (val.getModuleId().startsWith("p")) {
						int moduleIdint = Utils.parseInt(moduleId.substring(1));
						result = "Плагин: " + val.getModuleName() + " [#" + moduleIdint + "]";
					} else {
						int moduleIdint = Utils.parseInt(moduleId);
						result = "Модуль: " + val.getModuleName() + " [#" + moduleIdint + "]";
					}
					break;
				case "userId":
					// Uses the user's title from the directory, or falls back to "#" plus the id
					// when the user is not found or the directory could not be loaded.
					Directory<UserInfo> directory = getUserDirectory();
					UserInfo userInfo = directory != null ? directory.get(val.getUserId()) : null;
					result = userInfo != null ? userInfo.getGuiTitle() : "#" + val.getUserId();
					break;
				default:
					// Every other column is read by the base model using its identifier.
					result = super.getValueAt(val, column);
			}
			return result;
		}
	}
}
