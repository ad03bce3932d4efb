/*
 * Shows the current module's contract module configuration records in a paged, sortable table,
 * filtered by the keys selected in a list and by a contract title. jbInit builds a split pane with
 * the key list on the left and the navigation row and table on the right, then fills the key list.
 * A change to the key selection or the title field's action resets the page panel and searches
 * again, while any property change of the page panel re-runs the search as it stands. Each search
 * sends the module id, title text, selected keys, table sort and page to the service, then loads
 * the returned rows, page and record count into the table, page panel and label.
 */
package ru.seltevo.bgbilling.kernel.contract.config.client;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.kernel.contract.config.common.bean.ContractModuleConfig;
import ru.seltevo.bgbilling.kernel.contract.config.common.service.ContractModuleConfigService;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.SearchResult;

public class ContractModuleConfigPanel extends BGUPanel {
	private JList<String> keyList = null;
	private JLabel recordLabel = new JLabel("");
	private BGTextField contractTitle = new BGTextField(15);
	private BGUTable contractModuleConfigTable = null;
	private BGControlPanelPages pagePanel = new BGControlPanelPages();

	private ContractModuleConfigTableModel contractModuleConfigTableModel = null;

	@Override
	protected void jbInit() throws Exception {
		this.contractModuleConfigTableModel = new ContractModuleConfigTableModel();
		this.contractModuleConfigTable = new BGUTable(this.contractModuleConfigTableModel);

		this.setLayout(new GridBagLayout());
		this.add(new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, getFilterPanel(), getDataPanel(), 200),
				new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(5, 5, 5, 5), 0, 0));

		// Must come after the layout is built, because getFilterPanel creates keyList. It runs
		// before the selection listener is attached, so loading the keys does not start a search.
		this.performAction("initKeyList");

		// regions listeners
		this.pagePanel.addPropertyChangeListener(new PropertyChangeListener() {
			@Override
			public void propertyChange(PropertyChangeEvent evt) {
				ContractModuleConfigPanel.this.performAction("refresh");
			}
		});
		this.keyList.addListSelectionListener(new ListSelectionListener() {
			@Override
			public void valueChanged(ListSelectionEvent e) {
				// Skips the interim events fired while a selection is being dragged, so one search
				// runs per finished selection change.
				if (!e.getValueIsAdjusting()) {
					ContractModuleConfigPanel.this.performAction("newSearch");
				}
			}
		});
	}

	private JPanel getFilterPanel() {
		// The list is created here rather than at its field, so jbInit can only attach its
		// listener after this method has run.
		this.keyList = new JList<String>();
		this.keyList.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
		// Several separate keys may be selected; searchContractModuleConfig sends all of them.
		this.keyList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		int y0 = 0;
		int x0 = 0;

		JPanel topPanel = new JPanel(new GridBagLayout());
		// The label takes all spare width (weightx 1), so the two buttons keep their natural size
		// at the right.
		topPanel.add(new JLabel("Фильтр по ключам:"), new GridBagConstraints(x0++, y0, 1, 1, 1, 0,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 2, 2), 0, 0));

		// Clearing a non-empty selection fires the list's selection listener, so this button also
		// starts a new search over all keys.
		topPanel.add(
				new SButton(this.clearKeyListSelection, "X",
						"Очистить выделение списка ключей"),
				new GridBagConstraints(x0++, y0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 2, 2), 0, 0));

		// With null text, the button keeps whatever text setAction gave it from the action.
		topPanel.add(
				new SButton(this.initKeyList, null,
						"Перезагрузить список ключей"),
				new GridBagConstraints(x0++, y0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
						new Insets(0, 0, 2, 0), 0, 0));

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(topPanel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 2, 2), 0, 0));
		panel.add(new JScrollPane(this.keyList), new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 2), 0, 0));

		return panel;
	}

	private JPanel getDataPanel() {
		int y0 = 0;

		JPanel panel = new JPanel(new GridBagLayout());
		// Row 0 holds the navigation panel with weighty 0, and row 1 holds the table with weighty
		// 1, so the table gets all extra height.
		panel.add(getNavigationPanel(), new GridBagConstraints(0, y0++, 1, 1, 1, 0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 2, 0, 0), 0, 0));
		panel.add(getTablePanel(), new GridBagConstraints(0, y0++, 1, 1, 1, 1, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 2, 0, 0), 0, 0));

		return panel;
	}

	private JPanel getNavigationPanel() {
		this.contractTitle.setHorizontalAlignment(JTextField.CENTER);
		// Firing the title field's action runs newSearchAction, which resets the page panel and
		// searches.
		this.contractTitle.setAction(this.newSearchAction);

		int x0 = 0;

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(new JLabel("Фильтр по договору:"), new GridBagConstraints(x0++, 0, 1, 1, 0, 0,
				GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL, new Insets(0, 5, 0, 5), 0, 0));
		panel.add(this.contractTitle, new GridBagConstraints(x0++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 5), 0, 0));
		// With weightx 1 and EAST anchor, the record count sits to the right, beside the page
		// panel.
		panel.add(this.recordLabel,
				new GridBagConstraints(x0++, 0, 1, 1, 1, 0, GridBagConstraints.EAST, GridBagConstraints.VERTICAL,
						new Insets(0, 0, 0, 5), 0, 0));
		panel.add(this.pagePanel, new GridBagConstraints(x0++, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
				GridBagConstraints.BOTH, new Insets(0, 5, 0, 0), 0, 0));

		return panel;
	}

	private JPanel getTablePanel() {
		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(new JScrollPane(this.contractModuleConfigTable), new GridBagConstraints(0, 0, 1, 1, 1, 1,
				GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 0, 0), 0, 0));

		return panel;
	}

	private void searchContractModuleConfig() throws Exception {
		// With nothing selected, this is an empty array, not null.
		String[] selectedKeyList = this.keyList.getSelectedValuesList().toArray(new String[0]);
		SearchResult<ContractModuleConfig> result = getContext()
				.getPort(ContractModuleConfigService.class, 0)
				.searchContractModuleConfig(getContext().getModuleId(), this.contractTitle.getText(), selectedKeyList,
						this.contractModuleConfigTable.getSort(), this.pagePanel.getPage());

		this.contractModuleConfigTableModel.setData(result.getList());
		// The page object returned by the service replaces the panel's page, and its record count
		// feeds the label below.
		this.pagePanel.setPage(result.getPage());
		this.recordLabel.setText("Всего записей: " + result.getPage().getRecordCount());
	}

	DefaultAction refreshAction = new DefaultAction("refresh", "Обновить") {
		@Override
		public void actionPerformedImpl(java.awt.event.ActionEvent e) throws Exception {
			ContractModuleConfigPanel.this.searchContractModuleConfig();
		}
	};

	DefaultAction newSearchAction = new DefaultAction("newSearch", "Новый поиск") {
		@Override
		public void actionPerformedImpl(java.awt.event.ActionEvent e) throws Exception {
			// Unlike refresh, the page panel is reset before searching, because a new filter may
			// not fit the old page.
			ContractModuleConfigPanel.this.pagePanel.init();
			ContractModuleConfigPanel.this.searchContractModuleConfig();
		}
	};

	DefaultAction clearKeyListSelection = new DefaultAction("clearKeyListSelection", "X") {
		@Override
		public void actionPerformedImpl(java.awt.event.ActionEvent e) throws Exception {
			ContractModuleConfigPanel.this.keyList.clearSelection();
		}
	};

	DefaultAction initKeyList = new DefaultAction("initKeyList", "R") {
		@Override
		public void actionPerformedImpl(java.awt.event.ActionEvent e) throws Exception {
			// A new model replaces the old one each time, so reloading never leaves duplicate
			// keys. JList.setModel also clears the selection, which starts a new search if keys
			// were selected.
			DefaultListModel<String> listModel = new DefaultListModel<String>();
			getContext().getPort(ContractModuleConfigService.class, 0)
					.getKeyList(getContext().getModuleId()).forEach(key -> listModel.addElement(key));
			ContractModuleConfigPanel.this.keyList.setModel(listModel);
		}
	};

	/**
	 * Small-margin button. A null action or null text leaves that part of the button as it is, but
	 * the tooltip is always set.
	 */
	private class SButton extends JButton {
		public SButton(Action action, String text, String toolTipText) {
			this.setMargin(new Insets(0, 2, 0, 2));
			if (action != null) {
				this.setAction(action);
			}
			// Applied after setAction so an explicit text wins over the one the action supplies.
			if (text != null) {
				this.setText(text);
			}
			this.setToolTipText(toolTipText);
		}
	}

	private class ContractModuleConfigTableModel extends BGTableModel<ContractModuleConfig> {
		public ContractModuleConfigTableModel() {
			super(ContractModuleConfigPanel.class.getName());
		}

		@Override
		protected void initColumns() {
			// Columns in order contract, key, value. The contract is centred and the key and value
			// are left-aligned.
			this.addColumn("Договор", 100, 150, 200, "contractTitle", true)
					.setTableCellRenderer(HorizontalAlignmentTableCellRenderer.CENTER);
			this.addColumn("Ключ", 100, 250, 300, "key", true)
					.setTableCellRenderer(HorizontalAlignmentTableCellRenderer.LEFT);
			this.addColumn("Значение", 100, -1, -1, "value", true)
					.setTableCellRenderer(HorizontalAlignmentTableCellRenderer.LEFT);
		}
	}
}
