/*
 * Lists script log records, either for the current contract or for global scripts, filtered by a
 * period and a script title and split into pages. Changing the period or the page runs the
 * "refresh" action. That action rebuilds the title combo from the server and then reloads the
 * table. Changing the combo reloads only the table. Double-clicking a row opens the log text in a
 * read-only area in the lower half of a split pane; the close button hides it again.
 */
package seltevo.billing.module.contract;

import seltevo.billing.module.common.BGControlPanelMonthAndDays;

import jakarta.xml.ws.Holder;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.swing.Box;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGSplitPane;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DatetimeTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.contract.script.common.service.ContractScriptService;
import ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScriptLog;
import ru.seltevo.bgbilling.kernel.script.common.service.GlobalScriptService;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;

/**
 * Панель для просмотра логов скриптов договора или глобальных скриптов
 */
public class ContractScriptLogPanel
		extends BGUPanel {
	/**
	 * Still null while the field initializers run, so the table below starts without it; the
	 * constructor builds the real model and then calls table.setModel.
	 */
	private BGTableModel<GlobalScriptLog> model;
	private BGUTable table = new BGUTable(model);
	// компоненты
	private JPanel tablePanel = new JPanel(new GridBagLayout());
	private JPanel editorPanel = new JPanel(new GridBagLayout());
	/**
	 * The table is on top and editorPanel below it; the editor stays hidden, with a zero-width
	 * divider, until editItem opens it.
	 */
	private JSplitPane splitPane = new BGSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(table), editorPanel);
	private JTextArea memo = new JTextArea();
	private BGControlPanelMonthAndDays periodPanel = new BGControlPanelMonthAndDays(true);
	private BGUComboBox<IdTitle> comboBox = new BGUComboBox<>();
	private BGControlPanelPages pagePanel = new BGControlPanelPages();
	private JLabel totalLabel = new JLabel("Всего записей:");
	private BGButton close = new BGButton("Закрыть");

	// дополнительные переменые
	private String lastSelectTypeItem;
	/**
	 * Matches the literal five characters "u000A" (there is no backslash). editItem replaces each
	 * match with a real newline before showing the log.
	 */
	private Pattern line = Pattern.compile("u000A", Pattern.MULTILINE);
	/**
	 * Always first in the combo; setDataTable treats its id of -1, or any id below 1, as "no title
	 * filter".
	 */
	private IdTitle defaultItem = new IdTitle(-1, "-- Все --");
	/**
	 * Decides which service every request uses: GlobalScriptService when true,
	 * ContractScriptService otherwise.
	 */
	private boolean globalLog;

	public ContractScriptLogPanel(boolean globalLog) {
		this.globalLog = globalLog;
		model = new BGTableModel<GlobalScriptLog>("Логи скриптов") {
			@Override
			protected void initColumns() {
				addColumn("Дата", -1, 150, 150, "date", true).setTableCellRenderer(DatetimeTableCellRenderer
						.DEFAULT_DDMMYYYY_HHMMSS());
				addColumn("Название", -1, -1, -1, "title", true).setTableCellRenderer(HorizontalAlignmentTableCellRenderer.LEFT());
			};
		};

		table.setModel(model);
		table.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Only double clicks open the log; single clicks just select the row.
				if (e.getClickCount() == 2) {
					editItem();
				}
			}
		});

		editorPanel.setVisible(false);
	}

	@Override
	protected void jbInit()
			throws Exception {
		setLayout(new GridBagLayout());
		periodPanel.setDate(LocalDate.now());

		JPanel filterPanel = new JPanel();
		filterPanel.setLayout(new GridBagLayout());

		comboBox.setPreferredSize(new Dimension(200, comboBox.getPreferredSize().height));

		// формируем панель фильтров
		filterPanel.add(new JLabel("Период"), new GridBagConstraints(0, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 5, 0), 0, 0));
		filterPanel.add(periodPanel, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 5, 5, 0), 0, 0));
		filterPanel.add(comboBox, new GridBagConstraints(2, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 10, 5, 5), 0, 0));
		filterPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(3, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.CENTER,
				new Insets(0, 10, 5, 5), 0, 0));
		filterPanel.add(totalLabel, new GridBagConstraints(4, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 5, 5, 1), 0, 0));
		filterPanel.add(pagePanel, new GridBagConstraints(5, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 10, 5, 0), 0, 0));

		// формируем панель редактирования лога
		JScrollPane memoScroll = new JScrollPane(memo);
		memoScroll.setMinimumSize(new Dimension(0, 180));
		memo.setEditable(false);

		editorPanel.add(memoScroll, new GridBagConstraints(0, 0, 2, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 5, 0), 0, 0));
		editorPanel.add(Box.createHorizontalGlue(), new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 5, 0), 0, 0));
		editorPanel.add(close, new GridBagConstraints(1, 1, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.NONE,
				new Insets(0, 0, 5, 0), 0, 0));

		// Keeps at least 70 pixels for the editor whenever it is shown.
		editorPanel.setMinimumSize(new Dimension(editorPanel.getMinimumSize().getSize().width, 70));

		splitPane.setDividerSize(0);

		// добавляем панели
		tablePanel.add(filterPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.HORIZONTAL,
				new Insets(5, 5, 0, 5), 0, 0));
		tablePanel.add(splitPane, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 5, 0, 5), 0, 0));

		add(tablePanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(5, 0, 5, 0), 0, 0));

		// определяем поведение
		close.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// Reverses editItem: hides the editor, removes the divider and gives the whole
				// height back to the table.
				editorPanel.setVisible(false);
				splitPane.setDividerSize(0);
				splitPane.setDividerLocation(1.0);
				splitPane.revalidate();
			}
		});

		// Period changes and page changes both run the full refresh, so the list of titles is
		// reloaded for the new period as well.
		periodPanel.addActionListener(e -> performAction("refresh"));
		pagePanel.setKey(this.getClass().getName());
		pagePanel.addPropertyChangeListener((e) -> {
			performAction("refresh");
		});
		comboBox.addActionListener(e -> {
            // The choice is remembered only when the combo has focus, that is when the user picked
            // it. Selections made in code by buildComboBox therefore do not overwrite
            // lastSelectTypeItem.
            if (comboBox.isFocusOwner())
                if (comboBox.getSelectedIndex() > -1)
                    lastSelectTypeItem = comboBox.getSelectedItem().getTitle();

            setDataTable();
        });
	}

	/**
	 * Loads the titles that have log records in the chosen period and then the matching page of
	 * records. A contract id of 0 is sent as -1. Errors are shown in a dialog instead of being
	 * thrown.
	 */
	AbstractBGUPanel<ClientContext, BGUPanel>.DefaultAction refresh = new AbstractBGUPanel<ClientContext, BGUPanel>.DefaultAction("refresh", "Обновить") {
		@Override
		public void actionPerformedImpl(ActionEvent actionEvent)
				throws Exception {
			try {
				if (globalLog) {
					buildComboBox(getContext().getPort(GlobalScriptService.class).getScriptLogTitleList(periodPanel.getPeriod()));
				} else {
					buildComboBox(getContext().getPort(ContractScriptService.class).getScriptLogTitleList(getContext().getContractId() != 0 ?
							getContext().getContractId() : -1, periodPanel.getPeriod()));
				}
				setDataTable();
			} catch (Exception e) {
				ClientUtils.showErrorMessageDialog(e);
			}
		}
	};

	/**
	 * The page panel's current page goes into a Holder, the service call fills it in, and the
	 * returned page and its record count then update pagePanel and the total label.
	 */
	public void setDataTable() {
		try {
			// Gives null when nothing is selected or when "-- Все --" (id -1) is selected, so the
			// request is not filtered by title.
			String title = ((comboBox.getSelectedItem() != null) && (comboBox.getSelectedItem().getId() >= 1)) ? comboBox.getSelectedItem().getTitle() : null;
			Holder<Page> pageHolder = new Holder(pagePanel.getPage());
			pageHolder.value = pagePanel.getPage();
			if (globalLog) {
				model.setData(this.getContext().getPort(GlobalScriptService.class).getGlobalScriptLogList(periodPanel.getPeriod(), title, pageHolder));
			} else {
				// The contract branch copies the service result into a new ArrayList before giving
				// it to the model.
				List<GlobalScriptLog> list = new ArrayList<GlobalScriptLog>(getContext().getPort(ContractScriptService.class).getScriptLogList(getContext().getContractId() != 0 ?
						getContext().getContractId() : -1, periodPanel.getPeriod(), title, pageHolder));
				model.setData(list);
			}
			pagePanel.setPage(pageHolder.value);
			totalLabel.setText("Всего записей: " + pageHolder.value.getRecordCount());
		} catch (Exception ex) {
			ClientUtils.showErrorMessageDialog(ex);
		}
	}

	/* Метод открывает панель с логом и прасит его в соответствии с шаблоном */
	public void editItem() {
		// Does nothing when no row is selected or the record has no data.
		GlobalScriptLog scriptLog = model.getSelectedRow();
		if ((scriptLog != null) && (scriptLog.getData() != null)) {
			memo.setText(line.matcher(scriptLog.getData()).replaceAll("\n"));
			// If the editor is already open, only the text is replaced and the divider stays where
			// the user left it. Otherwise the divider becomes 7 pixels wide and the table gets 70%
			// of the height.
			if (!editorPanel.isVisible()) {
				splitPane.setDividerSize(7);
				editorPanel.setVisible(true);
				splitPane.setDividerLocation(0.7);
				splitPane.revalidate();
			}
		}
	}

	//Метод формирует базовые значения в меню, добавляя к ним новые
	private void buildComboBox(List<String> listTitle) {
		// Ids start at 1 because position 0 and id -1 belong to defaultItem. For example, titles
		// ["A","B"] with lastSelectTypeItem "B" give [Все, A(1), B(2)] and select index 2. With no
		// match, index 0 is selected. If a title appears twice, the last match wins.
		int index = 1;
		int selectIndex = 0;
		List<IdTitle> data = new ArrayList<IdTitle>();
		data.add(defaultItem);
		for(String title : listTitle) {
			data.add(new IdTitle(index++, title));
			if ((lastSelectTypeItem != null) && (lastSelectTypeItem.equals(title))) {
				selectIndex = index - 1;
			}
		}
		comboBox.setData(data);
		comboBox.setSelectedIndex(selectIndex);
	}
}
