/*
 * Manages a contract's statuses: a control panel for setting a new status, a table of current
 * statuses and a paged history of status changes below it. setData first loads two status lists
 * synchronously and then hands the loads of both tables to Async.of. Both inner table models turn
 * status ids into titles through the shared statusList field. After a change is sent to the
 * server, changeStatus reloads everything and publishes an event so the contract tree refreshes.
 * Navigating pages in the pager reloads only the history.
 */
package seltevo.billing.module.contract.status;

import seltevo.billing.module.contract.ContractEditor;
import seltevo.billing.module.contract.ContractSubPanel;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;

import org.bushe.swing.event.EventBus;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGPanel;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.PeriodTableCellRenderer;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.bean.UserInfo;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.bgbilling.kernel.contract.status.client.ClientStatusUtil;
import ru.seltevo.bgbilling.kernel.contract.status.client.StatusControlPanel;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatusLog;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.function.Async;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

/**
 * Панель управления статусами договора.
 */
public class ContractSubPanel_Status
		extends ContractSubPanel {

	/**
	 * statusList, fetched with false, is the full set used by both tables to turn ids into titles;
	 * statusOnlyManualList, fetched with true, is what the control panel offers. Both start empty
	 * so lookups work before the first load.
	 */
	private List<Status> statusList = new ArrayList<Status>();
	private List<Status> statusOnlyManualList = new ArrayList<Status>();

	/**
	 * Holds the history page: its page is sent with each history request and replaced by the page
	 * the server returns.
	 */
	private BGControlPanelPages pages = new BGControlPanelPages();

	private StatusTableModel statusTableModel = new StatusTableModel();
	private StatusLogTableModel statusLogTableModel = new StatusLogTableModel();

	private StatusControlPanel statusControl = new StatusControlPanel();

	public ContractSubPanel_Status() {

		jbInit();
	}

	private void jbInit() {

		// Upper part shows the current statuses table, lower part the history panel with its
		// pager.
		BGSplitPaneNoBorder splitPane = new BGSplitPaneNoBorder(JSplitPane.VERTICAL_SPLIT, new JScrollPane(
				new BGUTable(statusTableModel)), getStatusLogPanel(), 300L);

		// Every action fired by the control panel runs changeStatus.
		statusControl.addActionListener(e -> changeStatus());

		setLayout(new GridBagLayout());

		add(statusControl, new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
		add(splitPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}

	private JPanel getStatusLogPanel() {

		pages.addPropertyChangeListener(evt -> {
			// Only property changes whose names begin with "to" reload the history; other property
			// changes of pages are ignored.
			if (evt.getPropertyName().startsWith("to")) {
				loadStatusLogData();
			}
		});

		BGPanel panel = new BGPanel();
		panel.setLayout(new GridBagLayout());

		// RELATIVE rows stack the pager above the history table; the pager sits at the right edge
		// with a 5-pixel right inset.
		panel.add(pages, new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0,
				GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 5), 0, 0));
		panel.add(new JScrollPane(new BGUTable(statusLogTableModel)), new GridBagConstraints(0,
				GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(5, 0, 0, 0), 0, 0));

		BGSwingUtilites.wrapBorder(panel, "История изменения статусов");

		return panel;
	}

	public void init( ContractEditor parent ) {

		super.init(parent);
	}

	public void setData() {

		// Resets the history to its first page, so each full reload, including the one after a
		// status change, starts the history at page one.
		pages.setPageIndex(1);

		// On failure the lists keep their previous contents (empty on the first call); titles then
		// fall back to the "#id" form and the control still receives whatever list it had.
		try {
			statusOnlyManualList = getContext().getWebService(ContractStatusService.class, 0).getStatusList(true);
			statusList = getContext().getWebService(ContractStatusService.class, 0).getStatusList(false);
		} catch (Exception ex) {
			ClientUtils.showErrorMessageDialog(ex);
		}
		statusControl.setStatusList(statusOnlyManualList);

		Async.of(() -> {

			try {
				// Only the first page of 20 entries is requested, so the table shows at most 20
				// current statuses.
				SearchResult<ContractStatus> searchResult = getContext().getWebService(ContractStatusService.class, 0)
						.contractStatusSearch(getContractId(), new Page(1, 20));
				statusTableModel.setData(searchResult.getList());
			} catch (Exception ex) {
				ClientUtils.showErrorMessageDialog(ex);
			}
		});
		loadStatusLogData();
	}

	private void loadStatusLogData() {

		Async.of(() -> {
			try {
				// The request uses the pager's current page, and the page returned by the server
				// is written back so the pager shows the server's view of the paging.
				SearchResult<ContractStatusLog> searchResult = getContext()
						.getWebService(ContractStatusService.class, 0)
						.contractStatusLogSearch(getContractId(), pages.getPage());
				statusLogTableModel.setData(searchResult.getList());
				pages.setPage(searchResult.getPage());
			} catch (Exception ex) {
				ClientUtils.showErrorMessageDialog(ex);
			}
		});
	}

	private void changeStatus() {

		// A start date is required before anything is sent; the end date may be left empty and is
		// passed as is.
		if (statusControl.getDateFrom() == null) {
			ClientUtils.showErrorMessageDialog("Укажите начало периода");
			return;
		}
		// The shared status utility works on an array of contract ids; here it holds only this
		// contract.
		int[] cids = new int[] {getContractId()};
		ClientStatusUtil.changeStatusOnServer(this, getContext(), cids, statusControl.getStatusId(),
				statusControl.getDateFrom(), statusControl.getDateTo(), statusControl.getComment());

		// Reloads the lists and both tables so the new status is visible, and also resets the
		// history to page one.
		setData();
		// посылаем событие для обновления Дерева
		EventBus.publish(new UpdateContractTreeEvent(getModuleId(), getContractId()));
	}

	/**
	 * Модель статусов договора
	 */
	class StatusTableModel
			extends BGTableModel<ContractStatus> {

		public StatusTableModel() {

			super(StatusTableModel.class.getName());
		}

		@Override
		protected void initColumns() {

			addColumnId();
			addColumn("Период", 100, 200, 200, "period", false)
					.setTableCellRenderer(HorizontalAlignmentTableCellRenderer.CENTER);
			addColumn("Статус", 100, 200, 300, "status", false)
					.setTableCellRenderer(HorizontalAlignmentTableCellRenderer.CENTER);
			addColumn("Комментарий", -1, -1, -1, "comment", false)
					.setTableCellRenderer(HorizontalAlignmentTableCellRenderer.LEFT);
		}

		/**
		 * The status column is found by a linear search of statusList; an id with no match, e.g.
		 * 7, is shown as "#7". The period column joins dateFrom and dateTo into a Period. Every
		 * other column is resolved by the base model.
		 */
		@Override
		public Object getValueAt( ContractStatus val, int column )
				throws BGException {

			String identifier = getIdentifier(column);
			if ("status".equals(identifier)) {
				return statusList.stream()
						.filter(s -> s.getId() == val.getStatus())
						.map(s -> s.getGuiTitle())
						.findFirst()
						.orElse("#" + val.getStatus());
			}
			if ("period".equals(identifier)) {
				return new Period(val.getDateFrom(), val.getDateTo());
			}
			return super.getValueAt(val, column);
		}
	}

	/**
	 * Модель протокола изменений статусов договора
	 */
	class StatusLogTableModel
			extends BGTableModel<ContractStatusLog> {

		/**
		 * Directory of users, loaded once when the model is created; if loading fails, an error
		 * dialog is shown and the field stays null.
		 */
		private Directory<UserInfo> directory = null;

		public StatusLogTableModel() {

			super(StatusLogTableModel.class.getName());

			try {
				directory = ContractSubPanel_Status.this.getContext().getDirectory(UserInfo.class);
			} catch (Exception ex) {
				ClientUtils.showErrorMessageDialog(ex);
			}
		}

		@Override
		protected void initColumns() {

			addColumn("Период", 100, 200, 200, "period", false).setTableCellRenderer(PeriodTableCellRenderer.DEFAULT);
			addColumn("Дата", 200, 200, 200, "date", false)
					.setTableCellRenderer(DatetimeTableCellRenderer.DEFAULT_DDMMYYYY_HHMMSS());
			addColumn("Статус", 100, 200, 300, "status", false)
					.setTableCellRenderer(HorizontalAlignmentTableCellRenderer.CENTER);
			addColumn("Пользователь", 100, 200, 300, "userId", false)
					.setTableCellRenderer(HorizontalAlignmentTableCellRenderer.CENTER);
			addColumn("Комментарий", -1, -1, -1, "comment", false)
					.setTableCellRenderer(HorizontalAlignmentTableCellRenderer.LEFT);
		}

		@Override
		public Object getValueAt( ContractStatusLog val, int column )
				throws BGException {

			String identifier = getIdentifier(column);
			// A user found in the directory is shown by its title; otherwise the id is shown, e.g.
			// user 5 becomes "??? [ID#5]".
			if ("userId".equals(identifier)) {
				UserInfo userInfo = directory.get(val.getUserId());
				return (userInfo != null) ? userInfo.getGuiTitle() : "??? [ID#" + val.getUserId() + "]";
			}
			// Same title lookup and "#id" fallback as the current statuses table, using the shared
			// statusList.
			if ("status".equals(identifier)) {
				return statusList.stream()
						.filter(s -> s.getId() == val.getStatus())
						.map(s -> s.getGuiTitle())
						.findFirst()
						.orElse("#" + val.getStatus());
			}
			if ("period".equals(identifier)) {
				// The history entry's date1 and date2 form the displayed Period.
				return new Period(val.getDate1(), val.getDate2());
			}

			return super.getValue(val, column);
		}
	}
}
