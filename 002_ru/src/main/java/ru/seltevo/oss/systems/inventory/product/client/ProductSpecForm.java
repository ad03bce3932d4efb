/*
 * Provides the Swing editor panel for one product specification, shown next to a product tree that
 * belongs to ProductSpecPanel. The add and edit actions fill every tab, either from defaults or
 * from the server copy of the selected row. They store the spec in currentRef and open the form.
 * The ok action checks the inputs, builds the JSON data string and lets the shared tabs apply
 * their part, then sends the spec held in currentRef to productSpecUpdate, refreshes the tree and
 * closes. jbInit must run before any action, because it creates the tabs, the dependency table and
 * the lists those actions use. Copy, cut and paste work on tree selections through cutSet and
 * copySet.
 */
package ru.seltevo.oss.systems.inventory.product.client;

import seltevo.billing.module.common.BGControlPanelListSelect;
import seltevo.billing.module.common.IntTextField;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGControlPanelPeriodNoB;
import ru.seltevo.bgbilling.client.common.BGSplitPaneNoBorder;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUPanel;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.label.client.ContractLabelTree;
import ru.seltevo.bgbilling.kernel.contract.label.common.service.ContractLabelService;
import ru.seltevo.bgbilling.modules.tv.common.service.TvService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.RowData;
import ru.seltevo.oss.kernel.entity.client.EntityAttributesForm;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecActivationMode;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecServiceLink;
import ru.seltevo.oss.systems.inventory.product.common.service.ProductService;

/**
 * ProductSpecPanel supplies everything this form reads from outside itself: the tree model with
 * its selected rows, the ProductService used for loading and saving, and the entity spec id.
 */
class ProductSpecForm extends BGUPanel {

	private final ProductSpecPanel productSpecPanel;

	private JTabbedPane pane;
	/**
	 * These are tabs that follow the form's lifecycle: each entry gets performAction with new,
	 * edit or ok along with this form. The activation-mode tab is not in this list; its data is
	 * set and read directly.
	 */
	private List<BGUPanel> panels;

	/**
	 * Holds the spec being edited. add stores it with id -1 and edit stores it from the server,
	 * and ok reads it. The same reference goes to the attributes and service-link tabs, so all
	 * three work on one object.
	 */
	private AtomicReference<ProductSpec> currentRef = new AtomicReference<>();

	private JLabel productCostLabel;
	private JLabel priorityLabel;
	private JLabel realtimeLabel;
	private JLabel npayServiceLabel;

	private JTextArea comment;
	private JTextArea description;
	private BGTextField title;
	private BGTextField identifier;
	private BGTextField productCost;
	private IntTextField priority;
	private BGUComboBox<IdTitle> periodic;
	private BGUComboBox<IdTitle> realtime;
	private BGUComboBox<IdTitle> mode;
	private BGUComboBox<IdTitle> npayService;
	private BGUComboBox<IdTitle> activationByCustomerGroup;
	private BGUComboBox<IdTitle> deactivationByCustomerGroup;
	private BGControlPanelPeriodNoB period;
	private BGControlPanelListSelect tariffPlans;
	private ContractLabelTree contractLabels;
	private DepensTableModel depensTableModel;
	private JPopupMenu depensPopupMenu;
	/**
	 * Pairs loaded in jbInit for the module. Index 0 is the code stored in a row's i value, and
	 * index 1 is the text shown for that code in the popup and in the table.
	 */
	private List<String[]> incompatibleItems;
	private JCheckBox hide;
	private JRadioButton hideForGroupsModeOr;
	private JRadioButton hideForGroupsModeAnd;
	private ContractLabelTree hideForContractLabels;
	private ProductSpecActivationModePanel activationModePanel;
	private ProductSpecServiceLinkPanel serviceLinkPanel;

	/**
	 * The ids map to booleans: activation and deactivation by the customer are true only when the
	 * item with id 1 is selected.
	 */
	private List<IdTitle> onOffItems = Arrays.asList(
		new IdTitle(0, "запрещено"),
		new IdTitle(1, "разрешено")
	);

	/**
	 * Id 0 shows the priority, renewal and cost fields, while id 1 shows the service combo instead
	 * (see setVisible) and makes ok require a service. The selected id is saved as modeId in the
	 * JSON data.
	 */
	private List<IdTitle> modeItems = Arrays.asList(
			new IdTitle(0, "базовый"),
			new IdTitle(1, "интеграция с модулем абонплат")
	);

	/**
	 * Id 1 is listed first; ok sets periodic only when the selected id is 1.
	 */
	private List<IdTitle> periodicItems = Arrays.asList(
			new IdTitle(1, "периодический"),
			new IdTitle(0, "единоразовый")
	);

	/**
	 * ok stores id 1 as notRealtime true and id 0 as false, and edit maps the flag back the same
	 * way.
	 */
	private List<IdTitle> realtimeItems = Arrays.asList(
		new IdTitle(0, "в реальном времени"),
		new IdTitle(1, "по планировщику")
	);

	// Набор идентификаторов продуктов для операций копировать/вставить и вырезать/вставить
	final Set<Integer> cutSet = new HashSet<>();
	/**
	 * copy and cut both clear the two sets before filling one, so at most one of them holds ids.
	 * paste checks copySet first.
	 */
	final Set<Integer> copySet = new HashSet<>();

	/**
	 * Only the field widgets are built here. Tabs, the dependency table and the lists are created
	 * in jbInit, so the actions must not run before it.
	 */
	public ProductSpecForm(ProductSpecPanel productSpecPanel, ClientContext context) {
		super(new BorderLayout(), context);
		this.productSpecPanel = productSpecPanel;

		this.productCostLabel = new JLabel("Стоимость:");
		this.priorityLabel = new JLabel("Приоритет:");
		this.realtimeLabel = new JLabel("Продление:");
		this.npayServiceLabel = new JLabel("Услуга модуля абонплат:");
		this.comment = new JTextArea();
		this.description = new JTextArea();
		this.title = new BGTextField();
		this.identifier = new BGTextField();
		this.productCost = new BGTextField();
		this.priority = new IntTextField();
		this.periodic = new BGUComboBox<IdTitle>();
		this.realtime = new BGUComboBox<IdTitle>();
		this.mode = new BGUComboBox<IdTitle>();
		this.npayService = new BGUComboBox<IdTitle>();
		this.activationByCustomerGroup = new BGUComboBox<IdTitle>();
		this.deactivationByCustomerGroup = new BGUComboBox<IdTitle>();
		this.period = new BGControlPanelPeriodNoB();

		setName("ProductSpecForm");
	}

	/**
	 * Lays out the title row and the tabs, then fetches data: the tariff plan list from the tariff
	 * module and incompatibleItems from the product service. If the tariff reply fails the status
	 * check, the list stays empty and the form still builds.
	 */
	@Override
	protected void jbInit() throws Exception {
		BGSwingUtilites.wrapBorder(this, "Редактор продукта");
		JPanel titlePanel = new JPanel(new GridBagLayout());
		titlePanel.add(new JLabel("Продукт:"), new GridBagConstraints(0, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(0, 0, 10, 5), 0, 0));
		titlePanel.add(title, new GridBagConstraints(1, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 0, 10, 0), 0, 0));
		pane = new JTabbedPane();

		panels = new ArrayList<>();
		pane.addTab("Параметры", getBasePanel());

		// The raw cast hands currentRef to the attributes tab, so it sees whichever spec add or
		// edit stores last.
		BGUPanel bguPanel = new EntityAttributesForm((AtomicReference) this.currentRef, getContext());
		pane.addTab("Атрибуты", bguPanel);
		panels.add(bguPanel);

		this.serviceLinkPanel = new ProductSpecServiceLinkPanel(this, this.currentRef);
		pane.addTab("Сервисы", serviceLinkPanel);
		panels.add(serviceLinkPanel);

		// This tab is kept out of panels. add and edit call its setData, and ok reads its getData
		// both for the JSON array and for the builder.
		this.activationModePanel = new ProductSpecActivationModePanel();
		pane.addTab("Режимы активации", activationModePanel);

		tariffPlans = new BGControlPanelListSelect(0);
		this.contractLabels = new ContractLabelTree(getContext().getPort(ContractLabelService.class, 0));
		JTabbedPane tabPane = new JTabbedPane();
		tabPane.addTab("Тарифные планы", tariffPlans);
		tabPane.addTab("Группы договоров", this.contractLabels);

		JPanel availablePanel = new JPanel(new GridLayout(0, 2));

		tariffPlans.setBorder(new BGTitleBorder("Тарифные планы:"));
		availablePanel.add(tariffPlans);

		contractLabels.setBorder(new BGTitleBorder("Метки договоров:"));
		availablePanel.add(new JScrollPane(this.contractLabels));

		pane.addTab("Доступность", availablePanel);
		pane.addTab("Зависимость", getDependPanel());

		this.hide = new JCheckBox("Скрыт в веб-статистике");
		this.hideForGroupsModeOr = new JRadioButton("ИЛИ");
		this.hideForGroupsModeAnd = new JRadioButton("И");
		this.hideForContractLabels = new ContractLabelTree(getContext().getPort(ContractLabelService.class, 0));
		JPanel p = new JPanel(new GridBagLayout());
		JPanel p1 = new JPanel(new GridBagLayout());
		p.add(this.hide, new GridBagConstraints(0, 0, 0x01, 0x01, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 3, 3), 0, 0));
		p1.setBorder(BorderFactory.createTitledBorder("Скрыт в веб-статистике для групп договоров"));
		p.add(p1, new GridBagConstraints(0, 0x01, 0x01, 0x01, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		p1.add(new JLabel("Режим совпадения:"), new GridBagConstraints(0, 0, 0x01, 0x01, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 3, 3, 5), 0, 0));
		p1.add(this.hideForGroupsModeOr, new GridBagConstraints(0x01, 0, 0x01, 0x01, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 3), 0, 0));
		p1.add(this.hideForGroupsModeAnd, new GridBagConstraints(0x02, 0, 0x01, 0x01, 0, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 3), 0, 0));
		p1.add(new JScrollPane(this.hideForContractLabels), new GridBagConstraints(0, 1, 3, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		// Grouping the buttons allows only one mode at a time. ok stores 1 when AND is selected
		// and 0 otherwise; edit selects OR for 0 and AND for any other value.
		ButtonGroup bGroup = new ButtonGroup();
		bGroup.add(this.hideForGroupsModeOr);
		bGroup.add(this.hideForGroupsModeAnd);

		pane.addTab("Видимость", p);

		// Tariff plans come from a separate module through a document request instead of the
		// product service. Only a reply that passes checkStatus fills the list.
		Request request = new Request();
		request.setModule("tariff");
		request.setAction("ListTariffPlans");
		Document doc = getContext().getDocument(request);
		if (ClientUtils.checkStatus(doc)) {
			ClientUtils.buildList(tariffPlans.getList(), tariffPlans.getListModel(), XMLUtils.selectNode(doc, "//tariffPlans"));
		}
		// This must be loaded before the dependency popup is first opened, since
		// getDepensPopupMenu reads the list only once, when it builds the menu.
		incompatibleItems = productSpecPanel.getProductService().getIncompatibleItems(getContext().getModuleId());

		add(pane, BorderLayout.CENTER);
		add(titlePanel, BorderLayout.NORTH);
	}

	/**
	 * Builds a two-column editor. The left column stacks each label above its field in rows placed
	 * with GridBagConstraints.RELATIVE, and the last glue row takes all the spare height so the
	 * fields stay at the top. The right column gives comment and description weighty 0.5 each, so
	 * they share the height equally.
	 */
	private JPanel getBasePanel() {
		identifier.setHorizontalAlignment(SwingConstants.CENTER);
		productCost.setHorizontalAlignment(SwingConstants.CENTER);

		priority.setMaxValue(999999999);

		comment.setLineWrap(true);
		comment.setWrapStyleWord(true);
		comment.setMargin(new Insets(3, 3, 3, 3));

		description.setLineWrap(true);
		description.setWrapStyleWord(true);
		description.setMargin(new Insets(3, 3, 3, 3));

		periodic.setData(periodicItems);
		realtime.setData(realtimeItems);

		mode.setData(modeItems);
		// Only SELECTED events switch the visible fields. add and edit still call setVisible
		// themselves, so the fields match the mode even when setting the selection fires no event.
		mode.addItemListener(e -> {
			if (e.getStateChange() == ItemEvent.SELECTED) {
				setVisible();
			}
		});

		activationByCustomerGroup.setData(onOffItems);
		deactivationByCustomerGroup.setData(onOffItems);

		JPanel leftPanel = new JPanel(new GridBagLayout());
		leftPanel.add(new JLabel("Период:"),               new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(  5, 3, 0, 5), 0, 0));
		leftPanel.add(period,                              new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));
		leftPanel.add(new JLabel("Режим:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(  5, 3, 0, 5), 0, 0));
		leftPanel.add(mode,                                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));
		leftPanel.add(new JLabel("Тип:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(  5, 3, 0, 5), 0, 0));
		leftPanel.add(periodic,                            new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));
		leftPanel.add(realtimeLabel,				       new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(  5, 3, 0, 5), 0, 0));
		leftPanel.add(realtime,                            new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));

		leftPanel.add(new JLabel("Реактивация клиентом:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(  5, 3, 0, 5), 0, 0));
		leftPanel.add(activationByCustomerGroup,           new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));
		leftPanel.add(new JLabel("Деактивация клиентом:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(  5, 3, 0, 5), 0, 0));
		leftPanel.add(deactivationByCustomerGroup,         new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));

		leftPanel.add(npayServiceLabel,                    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(  5, 3, 0, 5), 0, 0));
		leftPanel.add(npayService,                         new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));
		leftPanel.add(new JLabel("Идентификатор:"),        new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(  5, 3, 0, 5), 0, 0));
		leftPanel.add(identifier,                          new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));
		leftPanel.add(priorityLabel,					   new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 3, 0, 5), 0, 0));
		leftPanel.add(priority,                            new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));
		leftPanel.add(productCostLabel,					   new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 3, 0, 5), 0, 0));
		leftPanel.add(productCost,                         new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));
		leftPanel.add(Box.createVerticalGlue(),            new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));

		BGSwingUtilites.wrapEmptyBorder(leftPanel);

		JPanel rightPanel = new JPanel(new GridBagLayout());
		rightPanel.add(new JLabel("Комментарий:"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		rightPanel.add(new JScrollPane(comment),   new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0.5, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));
		rightPanel.add(new JLabel("Описание:"),    new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		rightPanel.add(new JScrollPane(description), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1, 0.5, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(3, 0, 0, 0), 0, 0));

		BGSwingUtilites.wrapEmptyBorder(rightPanel);

		JPanel panel = new JPanel(new BorderLayout());
		panel.add(new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, leftPanel, rightPanel, 800), BorderLayout.CENTER);

		return panel;
	}

	/**
	 * Builds a table listing every product in the tree, with two columns edited by double-click.
	 * Its rows are replaced by getDependRowData on each add and edit.
	 */
	private JPanel getDependPanel() {
		depensTableModel = new DepensTableModel(DepensTableModel.class.getName());
		BGUTable dependsTable = new BGUTable(depensTableModel);
		dependsTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		dependsTable.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				// Model index 0 toggles the dependency flag in the row's JSON, and index 1 opens
				// the compatibility popup under the clicked cell. Double-clicks on the title
				// column (index 2) are ignored. Converting to model indices keeps this mapping
				// correct if columns are reordered. The row changed is the table's selected row,
				// and single selection keeps it equal to the clicked row.
				if (e.getClickCount() == 2) {
					int column = dependsTable.convertColumnIndexToModel(dependsTable.columnAtPoint(e.getPoint()));
					if (column < 2) {
						JSONObject json = depensTableModel.getSelectedRow().getJson();
						if (column == 1) {
							Rectangle r = dependsTable.getCellRect(dependsTable.rowAtPoint(e.getPoint()), dependsTable.columnAtPoint(e.getPoint()), true);
							// Places the popup 50 pixels left of the pointer and just below the
							// bottom edge of the clicked cell.
							getDepensPopupMenu().show(e.getComponent(), e.getX() - 50, r.y + r.height);
						} else {
							// This branch is reached only when column is 0, so the key here is
							// always COLUMN_D. The stored flag is inverted, for example from true
							// to false.
							String key = column == 0 ? DepensTableModel.COLUMN_D : DepensTableModel.COLUMN_I;
							json.put(key, !json.getBoolean(key));
						}
						dependsTable.repaint();
					}
				}
			}
		});
		int gridy = 0;

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(new JScrollPane(dependsTable), new GridBagConstraints(0, gridy++, 0x01, 0x01, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 3, 3, 3), 0, 0));
		return panel;
	}

	/**
	 * The menu is built lazily once, from the incompatibleItems loaded in jbInit. Each item's
	 * action command is the code written into the selected row's i value. The last item writes an
	 * empty string, which both getIds and getIncompatibleData skip, so that row is then saved with
	 * no incompatibility.
	 */
	private JPopupMenu getDepensPopupMenu() {
		if (depensPopupMenu == null) {
			depensPopupMenu = new JPopupMenu();
			ActionListener actionListener = e -> {
				JSONObject json = depensTableModel.getSelectedRow().getJson();
				json.put(DepensTableModel.COLUMN_I, e.getActionCommand());
			};
			for (String[] s : incompatibleItems) {
				JMenuItem menuItem = new JMenuItem();
				menuItem.setActionCommand(s[0]);
				menuItem.setText(s[1]);
				menuItem.addActionListener(actionListener);
				depensPopupMenu.add(menuItem);
			}
			JMenuItem menuItem = new JMenuItem();
			menuItem.setActionCommand("");
			menuItem.setText("<не установлено>");
			menuItem.addActionListener(actionListener);
			depensPopupMenu.add(menuItem);
		}
		return depensPopupMenu;
	}

	/**
	 * Mode id 0 shows priority, renewal and cost and hides the service combo; any other id
	 * reverses this. Hidden fields keep their values, and ok still reads cost, priority and
	 * renewal whatever the mode is.
	 */
	private void setVisible() {
		boolean visible = mode.getSelectedItem().getId() == 0;

		priorityLabel.setVisible(visible);
		priority.setVisible(visible);

		realtimeLabel.setVisible(visible);
		realtime.setVisible(visible);

		productCostLabel.setVisible(visible);
		productCost.setVisible(visible);

		npayServiceLabel.setVisible(!visible);
		npayService.setVisible(!visible);
	}

	/**
	 * Refuses to run while the form is already showing. Otherwise it resets every tab for a new
	 * spec with id -1, whose parent is the selected tree row, or 0 when nothing is selected.
	 * initNpayService runs first so the service combo has fresh items. currentRef is set before
	 * the shared tabs receive new, so through the shared reference they see the new spec.
	 */
	AbstractBGUPanel<ClientContext, BGUPanel>.DefaultAction add = new AbstractBGUPanel<ClientContext, BGUPanel>.DefaultAction("new", "Создать") {
		@Override
		public void actionPerformedImpl(ActionEvent e) throws Exception {
			if (ProductSpecForm.this.isShowing()) {
				ClientUtils.showErrorMessageDialog("Редактор продукта уже открыт.");
				return;
			}

			initNpayService();

			ProductSpec parent = ProductSpecForm.this.productSpecPanel.getProductSpecTreeTableModel().getSelectedRow();

			ProductSpec current = ProductSpec.builder()
					.setId(-1)
					.setEntitySpecId(ProductSpecForm.this.productSpecPanel.getEntitySpecId())
					.setEntityAttributes(new HashMap<>())
					.setParentId(parent != null ? parent.getId() : 0)
					.build();

			ProductSpecForm.this.mode.setSelectedItem(modeItems.get(0));
			ProductSpecForm.this.title.setText("");
			ProductSpecForm.this.identifier.setText("");
			// Cost starts at zero, formatted with the same Utils.formatCost that edit uses for
			// stored costs.
			ProductSpecForm.this.productCost.setText(Utils.formatCost(BigDecimal.ZERO));
			ProductSpecForm.this.periodic.setSelectedItem(1);
			ProductSpecForm.this.realtime.setSelectedItem(0);
			ProductSpecForm.this.priority.setValue(0);
			ProductSpecForm.this.period.setDateCalendar1(null);
			ProductSpecForm.this.period.setDateCalendar2(null);
			ProductSpecForm.this.activationByCustomerGroup.setSelectedIndex(0);
			ProductSpecForm.this.deactivationByCustomerGroup.setSelectedIndex(0);
			ProductSpecForm.this.comment.setText("");
			ProductSpecForm.this.description.setText("");
			ProductSpecForm.this.tariffPlans.setListValues("");
			ProductSpecForm.this.contractLabels.setSelectedIds(Collections.emptyList());

			// The rows cover the whole tree, fetched from the server root. The initial marks come
			// from the new spec's own depends, incompatible and data values.
			ProductSpec root = productSpecPanel.getProductService().productSpecRoot(getContext().getModuleId(), null, null, null, null);
			List<RowData> rowDatas = new ArrayList<>();
			getDependRowData(rowDatas, root, current.getDepends(), current.getIncompatible(), new JSONObject(current.getData()).optJSONObject("incompatible"), 0);
			ProductSpecForm.this.depensTableModel.setData(rowDatas);

		    ProductSpecForm.this.hide.setSelected(false);
			ProductSpecForm.this.hideForGroupsModeOr.setSelected(true);
			ProductSpecForm.this.hideForContractLabels.setSelectedIds(Collections.emptyList());

			// Starts the activation-mode tab with a single entry dated now. The numeric mode codes
			// are passed exactly as written.
			ProductSpecActivationMode defaultActivationMode = ProductSpecActivationMode.builder()
				.setDateFrom(new Date())
				.setPeriodAmount(0)
				.setPeriodMode(111)
				.setDeactivationMode(10)
				.setReactivationMode(0)
				.setTitle("")
				.build();
			List<ProductSpecActivationMode> activationModeList = new ArrayList<>();
			activationModeList.add(defaultActivationMode);
			ProductSpecForm.this.activationModePanel.setData(activationModeList);

			ProductSpecForm.this.setVisible();
			ProductSpecForm.this.currentRef.set(current);

			for (BGUPanel panel : ProductSpecForm.this.panels) {
				panel.performAction("new");
			}

			ProductSpecForm.this.performActionOpen();
		}
	};

	/**
	 * Also refuses while the form is showing, and does nothing when no row is selected or only the
	 * tree root is. The selected row is reloaded with productSpecGet before the fields are filled.
	 */
	AbstractBGUPanel<ClientContext, BGUPanel>.DefaultAction edit = new AbstractBGUPanel<ClientContext, BGUPanel>.DefaultAction("edit", "Редактировать") {
		@Override
		public void actionPerformedImpl(ActionEvent e) throws Exception {
			if (ProductSpecForm.this.isShowing()) {
				ClientUtils.showErrorMessageDialog("Редактор продукта уже открыт");
				return;
			}

			if (ProductSpecForm.this.productSpecPanel.getProductSpecTreeTableModel().getSelectedRow() == null || ProductSpecForm.this.productSpecPanel.getProductSpecTreeTableModel().getSelectedRow() == ProductSpecForm.this.productSpecPanel.getProductSpecTreeTableModel().getRoot()) {
				return;
			}

			ProductSpec current = ProductSpecForm.this.productSpecPanel.getProductSpecTreeTableModel().getSelectedRow();

			// загружаем полные данные продукта с сервера
			current = ProductSpecForm.this.productSpecPanel.getProductService().productSpecGet(current.getId());
			// When productSpecGet returns null, nothing is filled and the form stays closed.
			if (current == null) {
				return;
			}

			if (current != null) {
				initNpayService();

				// Extra settings live in the JSON data string. modeId defaults to 0, cost to zero
				// and npayServiceId to -1. The value -1 matches no service, so the combo falls
				// back to its first entry, the placeholder that initNpayService inserts.
				JSONObject data = new JSONObject(current.getData());

				int modeId = data.optInt("modeId", 0);
				int npayServiceId = data.optInt("npayServiceId", -1);

				ProductSpecForm.this.title.setText(current.getTitle());
				// A stored modeId that matches no item falls back to the first mode item, id 0.
				ProductSpecForm.this.mode.setSelectedItem(modeItems.stream().filter(a -> a.getId() == modeId).findFirst().orElse(modeItems.get(0)));
				ProductSpecForm.this.identifier.setText(current.getIdentifier());
				ProductSpecForm.this.productCost.setText(Utils.formatCost(data.optBigDecimal("cost", BigDecimal.ZERO)));
				ProductSpecForm.this.npayService.setSelectedItem(ProductSpecForm.this.npayService.getData().stream().filter(a -> a.getId() == npayServiceId).findFirst().orElse(ProductSpecForm.this.npayService.getData().get(0)));
				ProductSpecForm.this.periodic.setSelectedItem(current.isPeriodic() ? 1 : 0);
				ProductSpecForm.this.realtime.setSelectedItem(current.isNotRealtime() ? 1 : 0);
				ProductSpecForm.this.priority.setValue(current.getPriority());
				ProductSpecForm.this.period.setDateCalendar1(TimeUtils.convertDateToCalendar(current.getDateFrom()));
				ProductSpecForm.this.period.setDateCalendar2(TimeUtils.convertDateToCalendar(current.getDateTo()));
				// Converts the booleans to onOffItems ids (true to 1, false to 0), falling back to
				// the first item if no id matches.
				int activationByCustomerId = current.isActivationByCustomer() ? 1 : 0;
				ProductSpecForm.this.activationByCustomerGroup.setSelectedItem(onOffItems.stream().filter(a -> a.getId() == activationByCustomerId).findAny().orElse(onOffItems.get(0)));
				int deactivationByCustomerId = current.isDeactivationByCustomer() ? 1 : 0;
				ProductSpecForm.this.deactivationByCustomerGroup.setSelectedItem(onOffItems.stream().filter(a -> a.getId() == deactivationByCustomerId).findAny().orElse(onOffItems.get(0)));
				ProductSpecForm.this.comment.setText(current.getComment());
				ProductSpecForm.this.description.setText(current.getDescription());
				ProductSpecForm.this.tariffPlans.setListValues(Utils.toString(current.getTariffIds()));
				ProductSpecForm.this.contractLabels.setSelectedIds(current.getContractLabels());

				ProductSpec root = productSpecPanel.getProductService().productSpecRoot(getContext().getModuleId(), null, null, null, null);
				List<RowData> rowDatas = new ArrayList<>();
				// Incompatibility marks come from the incompatible id set when it is non-empty,
				// and otherwise from the incompatible object of codes in data; see
				// getDependRowData.
				getDependRowData(rowDatas, root, current.getDepends(), current.getIncompatible(), data.optJSONObject("incompatible"), 0);
				ProductSpecForm.this.depensTableModel.setData(rowDatas);

				ProductSpecForm.this.hide.setSelected(current.isHideForCustomer());

				if(current.getHideForContractGroupsMode() ==  0) {
					ProductSpecForm.this.hideForGroupsModeOr.setSelected(true);
				} else {
					ProductSpecForm.this.hideForGroupsModeAnd.setSelected(true);
				}
				ProductSpecForm.this.hideForContractLabels.setSelectedIds(current.getHideForContractLabels());

				ProductSpecForm.this.activationModePanel.setData(current.getActivationModeList());
				// Sets the entity spec id from the panel on the loaded spec, before the spec is
				// published through currentRef.
				current.setEntitySpecId(ProductSpecForm.this.productSpecPanel.getEntitySpecId());
			}

			ProductSpecForm.this.setVisible();
			ProductSpecForm.this.currentRef.set(current);

			for (BGUPanel panel : ProductSpecForm.this.panels) {
				panel.performAction("edit");
			}

			ProductSpecForm.this.performActionOpen();
		}
	};

	/**
	 * Adds one row per product in pre-order: the node itself, then its children recursively, with
	 * each level indenting the title by five spaces (level 2 gives ten). d is true when depenIds
	 * contains the id, and a null set gives false. i is "true" or "false" from incompIds when that
	 * set is non-empty. Otherwise it is the code stored in incompData under the id as a string,
	 * for example key "42". It is an empty string when neither source has data.
	 */
	private void getDependRowData(List<RowData> rowDatas, ProductSpec productSpec, Set<Integer> depenIds, Set<Integer> incompIds, JSONObject incompData, int level) {
		JSONObject json = new JSONObject();
		json.put("id", productSpec.getId());
		json.put("title", String.join("", Collections.nCopies(level, "     ")) + productSpec.getTitle());
		json.put(DepensTableModel.COLUMN_D, depenIds != null ? depenIds.contains(productSpec.getId()) : false);

		String value = "";
		if(incompIds != null && !incompIds.isEmpty()) {
			value = String.valueOf(incompIds.contains(productSpec.getId()));
		} else if(incompData != null && !incompData.keySet().isEmpty()) {
			value = incompData.optString(String.valueOf(productSpec.getId()), "");
		}

		json.put(DepensTableModel.COLUMN_I, value);
		rowDatas.add(new RowData(json));
		if(productSpec.getChildren() != null) {
			for(ProductSpec productSpecChild : productSpec.getChildren()) {
				getDependRowData(rowDatas, productSpecChild, depenIds, incompIds, incompData, level + 1);
			}
		}
	}

	/**
	 * Runs its checks in order: the action is enabled, the form is not showing, a row other than
	 * the root is selected, and that row's children list is null. A non-null children list blocks
	 * deletion even if it is empty. Only a YES answer deletes; the parent then becomes the
	 * selected row and the tree is refreshed.
	 */
	AbstractBGUPanel<ClientContext, BGUPanel>.DefaultAction remove = new AbstractBGUPanel<ClientContext, BGUPanel>.DefaultAction("delete", "Удалить") {
		@Override
		public void actionPerformedImpl(ActionEvent e) throws Exception {
			if (!isEnabled()) {
				ClientUtils.showErrorMessageDialog("Операция недоступна");
				return;
			}

			if (ProductSpecForm.this.isShowing()) {
				ClientUtils.showErrorMessageDialog("Редактор продукта уже открыт");
				return;
			}

			ProductSpec selected = ProductSpecForm.this.productSpecPanel.getProductSpecTreeTableModel().getSelectedRow();

			if (selected == null || selected == ProductSpecForm.this.productSpecPanel.getProductSpecTreeTableModel().getRoot()) {
				ClientUtils.showMessageDialog("Продукт не выбран");
				return;
			}

			if (selected.getChildren() != null) {
				ClientUtils.showErrorMessageDialog("Сначала удалите дочерние продукты");
				return;
			}

			int result = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), "Вы действительно хотите удалить этот продукт?", "Подтверждение удаления", JOptionPane.YES_NO_OPTION);

			if (result == JOptionPane.YES_OPTION) {
				ProductSpecForm.this.productSpecPanel.getProductService().productSpecDelete(selected.getId());
				ProductSpecForm.this.productSpecPanel.getProductSpecTreeTableModel().setSelectedRow(Integer.valueOf(selected.getParentId()));
				ProductSpecForm.this.productSpecPanel.performAction("refresh");
			}
		}
	};

	/**
	 * Checks the input before saving. The cost text must parse as a BigDecimal: "12.50" does,
	 * while "12,50" or an empty field does not. In mode 1 a service other than the id 0
	 * placeholder must also be chosen. Either failure shows an error and leaves the form open with
	 * nothing saved.
	 */
	AbstractBGUPanel<ClientContext, BGUPanel>.DefaultAction ok = new AbstractBGUPanel<ClientContext, BGUPanel>.DefaultAction("ok", "Сохранить") {
		@Override
		public void actionPerformedImpl(ActionEvent e) throws Exception {
			BigDecimal cost = BigDecimal.ZERO;
			try {
				cost = new BigDecimal(ProductSpecForm.this.productCost.getText());
			} catch (Exception ex) {
				ClientUtils.showErrorMessageDialog("Некорректное значение стоимости продукта");
				return;
			}

			int modeId = ProductSpecForm.this.mode.getSelectedItem().getId();

			// дополнительные данные продукта
			JSONObject data = new JSONObject(ProductSpecForm.this.currentRef.get().getData());
			// This object holds only the rows whose i value is a code (not true, false or empty),
			// keyed by product id.
			data.put("incompatible", ProductSpecForm.this.depensTableModel.getIncompatibleData());
			data.put("cost", cost);
			data.put("modeId", modeId);

			if(modeId == 1) {
				IdTitle npayServiceItem = ProductSpecForm.this.npayService.getSelectedItem();
				if(npayServiceItem != null && npayServiceItem.getId() != 0) {
					data.put("npayServiceId", npayServiceItem.getId());
				} else {
					ClientUtils.showErrorMessageDialog("Не выбрана услуга модуля абонплат");
					return;
				}
			} else {
				data.remove("npayServiceId");
			}

			// Сериализация параметров списка режимов активации
			JSONArray activationModes = new JSONArray();
			// Writes each activation mode with its id and its dates as dd.MM.yyyy strings. The
			// same list is also passed to the builder below.
			for (ProductSpecActivationMode activationMode : ProductSpecForm.this.activationModePanel.getData() ) {
				JSONObject modeItem = new JSONObject();
				modeItem.put("modeId", activationMode.getId());
				modeItem.put("dateFrom", TimeUtils.format(activationMode.getDateFrom(), "dd.MM.yyyy"));
				modeItem.put("dateTo", TimeUtils.format(activationMode.getDateTo(), "dd.MM.yyyy"));
				activationModes.put(modeItem);
			}
			data.put("activationModes", activationModes);

			ProductSpec.builder(ProductSpecForm.this.currentRef.get())
				.setModuleId(ProductSpecForm.this.getContext().getModuleId())
				.setTitle(ProductSpecForm.this.title.getText())
				.setIdentifier(ProductSpecForm.this.identifier.getText())
				.setPeriodic(ProductSpecForm.this.periodic.getSelectedItem().getId() == 1)
				.setNotRealtime(ProductSpecForm.this.realtime.getSelectedItem().getId() == 1)
				.setPriority(ProductSpecForm.this.priority.getValue())
				.setDateFrom(TimeUtils.convertCalendarToDate(ProductSpecForm.this.period.getDateCalendar1()))
				.setDateTo(TimeUtils.convertCalendarToDate(ProductSpecForm.this.period.getDateCalendar2()))
				.setActivationByCustomer(ProductSpecForm.this.activationByCustomerGroup.getSelectedItem().getId() == 1)
				.setDeactivationByCustomer(ProductSpecForm.this.deactivationByCustomerGroup.getSelectedItem().getId() == 1)
				.setComment(ProductSpecForm.this.comment.getText())
				.setDescription(ProductSpecForm.this.description.getText())
				.setTariffIds(Utils.toIntegerSet(ProductSpecForm.this.tariffPlans.getListValues()))
				.setContractLabels(new HashSet<>(ProductSpecForm.this.contractLabels.getSelectedIds()))
				.setDepends(ProductSpecForm.this.depensTableModel.getDependIds())
				.setIncompatible(ProductSpecForm.this.depensTableModel.getIncompatibleIds())
				.setData(data.toString())
				.setHideForCustomer(ProductSpecForm.this.hide.isSelected())
				.setHideForContractGroupsMode(ProductSpecForm.this.hideForGroupsModeAnd.isSelected() ? 1 : 0)
				.setHideForContractLabels(new HashSet<>(ProductSpecForm.this.hideForContractLabels.getSelectedIds()))
				.setActivationModeList(ProductSpecForm.this.activationModePanel.getData());

			// Any shared tab can stop the save by returning false from ok. That happens before
			// anything is sent to the server. The tabs run in insertion order, attributes before
			// services.
			for (BGUPanel panel : ProductSpecForm.this.panels) {
				if (!panel.performAction("ok")) {
					return;
				}
			}

			// The spec sent is the one held in currentRef. The id that productSpecUpdate returns
			// is selected after the tree refresh, and then the form closes.
			int id = ProductSpecForm.this.productSpecPanel.getProductService().productSpecUpdate(ProductSpecForm.this.currentRef.get());
			ProductSpecForm.this.productSpecPanel.performAction("refresh");
			ProductSpecForm.this.productSpecPanel.getProductSpecTreeTableModel().setSelectedRow(Integer.valueOf(id));
			ProductSpecForm.this.performActionClose();
		}
	};

	/**
	 * Reloads the service list from TvService on every add and edit and inserts an id 0
	 * placeholder at the front, which ok treats as no service chosen. On failure it shows an error
	 * dialog and does not call setData, so the combo keeps its previous items.
	 */
	private void initNpayService() {
		try {
			List<IdTitle> data = getContext().getWebService(TvService.class).npayServiceList();
			data.add(0, new IdTitle(0, "---"));
			npayService.setData(data);
		} catch (Exception e) {
			ClientUtils.showErrorMessageDialog(e);
		}
	}

	/**
	 * Clears both sets, then records the ids of all selected tree rows for a later paste. A null
	 * selection leaves both sets empty.
	 */
	AbstractBGUPanel<ClientContext, BGUPanel>.MenuAction copy = new AbstractBGUPanel<ClientContext, BGUPanel>.MenuAction("ProductSpec.copy", "Копировать", ClientUtils.getIcon("copy")) {
		@Override
		public void actionPerformedImpl(ActionEvent e) throws Exception {
			copySet.clear();
			cutSet.clear();

			List<ProductSpec> selectedRows = ProductSpecForm.this.productSpecPanel.getProductSpecTreeTableModel().getSelectedRows();

			if(selectedRows == null) {
				return;
			}

			for(ProductSpec d : selectedRows) {
				copySet.add(d.getId());
			}
		}
	};

	/**
	 * Works like copy but fills cutSet, so the next paste moves the rows instead of duplicating
	 * them.
	 */
	AbstractBGUPanel<ClientContext, BGUPanel>.MenuAction cut = new AbstractBGUPanel<ClientContext, BGUPanel>.MenuAction("ProductSpec.cut", "Вырезать", ClientUtils.getIcon("cut")) {
		@Override
		public void actionPerformedImpl(ActionEvent e) throws Exception {
			copySet.clear();
			cutSet.clear();

			List<ProductSpec> selectedRows = ProductSpecForm.this.productSpecPanel.getProductSpecTreeTableModel().getSelectedRows();

			if(selectedRows == null) {
				return;
			}

			for(ProductSpec d : selectedRows) {
				cutSet.add(d.getId());
			}
		}
	};

	/**
	 * Needs a selected row to act as the target parent; without one nothing happens. With ids in
	 * copySet, each source is fetched and saved under the target, with its own id and its
	 * activation modes' ids set to 0. The source's service links are then saved against the
	 * returned id, also with ids 0. copySet is not cleared, so pasting again makes further copies,
	 * while cutSet is cleared after one move.
	 */
	AbstractBGUPanel<ClientContext, BGUPanel>.MenuAction paste = new AbstractBGUPanel<ClientContext, BGUPanel>.MenuAction("ProductSpec.paste", "Вставить", ClientUtils.getIcon("paste")) {
		@Override
		public void actionPerformedImpl(ActionEvent e) throws Exception {
			ProductSpec parent = ProductSpecForm.this.productSpecPanel.getProductSpecTreeTableModel().getSelectedRow();

			if(parent != null) {
				ProductService productService = getContext().getPort(ProductService.class, 0);

				if (copySet.size() > 0) {
					for (Integer productSpecId : copySet) {
						// Получаем полные данные источника
						ProductSpec productSpec = productService.productSpecGet(productSpecId);

						// Корректируем атрибуты для новой записи
						productSpec.setParentId(parent.getId());
						productSpec.setId(0);
						for (ProductSpecActivationMode activationMode : productSpec.getActivationModeList()) {
							activationMode.setId(0);
						}

						// Создаем базовую запись ProductSpec
						int newProductSpecId = productService.productSpecUpdate(productSpec);

						// Копируем связки продукта и сервиса source к параметрам новой записи
						List<ProductSpecServiceLink> serviceLinkList = productService.serviceLinkList(productSpecId, null);
						for (ProductSpecServiceLink link : serviceLinkList) {
							link.setId(0);
						}
						productService.serviceLinkUpdate(newProductSpecId, serviceLinkList);
					}

					ProductSpecForm.this.productSpecPanel.performAction("refresh");
				} else if (cutSet.size() > 0) {
					productService.productSpecMove(parent.getId(), cutSet);
					cutSet.clear();
					ProductSpecForm.this.productSpecPanel.performAction("refresh");
				}
			}
		}
	};

	/**
	 * Each row is a RowData wrapping the JSON built by getDependRowData: id, the indented title, d
	 * as a boolean and i as a string (true, false, a code or empty). The column order fixes the
	 * model indices the double-click handler relies on: d is 0, i is 1 and title is 2.
	 */
	class DepensTableModel extends BGTableModel<RowData> {

		public static final String COLUMN_TITLE = "title";
		public static final String COLUMN_D = "d";
		public static final String COLUMN_I = "i";

		public DepensTableModel(String id) {
			super(id);
		}

		@Override
		protected void initColumns() {
			addColumn("Зависимость", 120, 200, 250, COLUMN_D, true, HorizontalAlignmentTableCellRenderer.CENTER());
			addColumn("Совместимость", 120, 300, 400, COLUMN_I, true, HorizontalAlignmentTableCellRenderer.CENTER());
			addColumn("Продукт", 200, 400, -1, COLUMN_TITLE, true, HorizontalAlignmentTableCellRenderer.LEFT());
		}

		/**
		 * Turns the raw JSON into text. d becomes a depends/does-not-depend label. i becomes the
		 * incompatible label for "true" and the compatible label for "false". Any other i value
		 * shows the popup text of the matching incompatibleItems code, or the raw value when no
		 * code matches.
		 */
		@Override
		public Object getValue(RowData rowData, int column) throws BGException {
			JSONObject json = rowData.getJson();
			String i = getIdentifier(column);
			switch (i) {
				case COLUMN_TITLE:
					return json.optString(i);
				case COLUMN_D:
					return json.optBoolean(i) ? "зависит" : "не зависит";
				case COLUMN_I:
					String val = json.optString(COLUMN_I, "");
					if ("true".equals(val)) {
						return "не совместим";
					} else if ("false".equals(val)) {
						return "совместим";
					}
					for (String[] c : incompatibleItems) {
						if (val.equals(c[0])) {
							return c[1];
						}
					}
					return val;
				default:
					return super.getValueAt(rowData, column);
			}
		}

		public Set<Integer> getDependIds() {
			return getIds(COLUMN_D);
		}

		/**
		 * Only rows whose i is exactly "true" count here. Rows holding a code chosen in the popup
		 * go to getIncompatibleData instead, and ok saves both results.
		 */
		public Set<Integer> getIncompatibleIds() {
			return getIds(COLUMN_I);
		}

		public JSONObject getIncompatibleData() {
			JSONObject incompatibleData = new JSONObject();
			for (RowData rowData : getRows()) {
				String val = rowData.getJson().optString(COLUMN_I, "false");
				if(!"true".equals(val) && !"false".equals(val) && !"".equals(val)) {
					incompatibleData.put(String.valueOf(rowData.getJson().getInt("id")), val);
				}
			}
			return incompatibleData;
		}

		/**
		 * optString turns the boolean d value into "true" or "false", so one string test works for
		 * both the boolean d column and the string i column. A missing key counts as false.
		 */
		private Set<Integer> getIds(String key) {
			Set<Integer> ids = new HashSet<>();
			for (RowData rowData : getRows()) {
				if ("true".equals(rowData.getJson().optString(key, "false"))) {
					ids.add(rowData.getJson().getInt("id"));
				}
			}
			return ids;
		}
	}
}
