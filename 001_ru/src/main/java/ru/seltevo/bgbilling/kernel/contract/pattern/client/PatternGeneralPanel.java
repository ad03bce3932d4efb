/*
 * Shows contract pattern settings as a two-column table, where each row is a Param holding a
 * display name and a string key, with a PatternMasterPanel below it. setData fills the option
 * lists from setup, server services and the given XML document. setPatternData copies a
 * ContractPattern into the Params, and setRequestData writes them back as request attributes.
 * Double-clicking a row opens one of three dialogs, chosen by which Param it is: a regex-checked
 * text field, a combo box over an option list, or a pair of toggle buttons. setData must run
 * before the domain row is drawn or edited, because domainValues is only assigned there.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.StringTokenizer;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JScrollPane;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.plaf.FontUIResource;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.common.model.KeyValue;
import ru.seltevo.bgbilling.kernel.admin.web.common.service.BGWebService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPattern;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGUComboBox;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.function.Async;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.directories.domain.common.bean.Domain;

/**
 * Панель установки РЕЖИМА и ПАРАМАТРОВ шаблона.
 */
@SuppressWarnings("serial")
public class PatternGeneralPanel
	extends PatternBaseTabPanel
{
	/**
	 * Request attribute key under which setRequestData sends the parsed comment pattern id.
	 */
	private static final String TITLE_PATTERN_ID = "title_pattern_id";

	//Список значений лица
	private List<KeyValue> faceValues = Arrays.asList(
			new KeyValue("0", "Физическое"),
			new KeyValue("1", "Юридическое")
			);

	//Список значений режима
	private List<KeyValue> modeValues = Arrays.asList(
			new KeyValue("0", "Кредит"),
			new KeyValue("1", "Дебет")
			);

	//Список значений режима управления лимитом в ЛК
	private List<KeyValue> limitModeLKValues = Arrays.asList(
			new KeyValue("on", "Разблокировано"),
			new KeyValue("off", "Заблокировано")
			);
	
	//Список значений режима шаблона
	private List<KeyValue> patternModeValues = Arrays.asList(
			new KeyValue("basic", "Базовый"),
			new KeyValue("master", "Мастер")
			);

	//Список значений лимитов
	private List<KeyValue> limitValues = new ArrayList<>();

	//Список значений статуса
	private List<KeyValue> statusValues = new ArrayList<>();

	//Список значений веб-меню.
	private List<KeyValue> webMenuValues = new ArrayList<>();

	//Список значений парметров
	private List<KeyValue> parameterValues = new ArrayList<>();

	//Список значений шаблонов коментария
	private List<KeyValue> commentPatternValues = new ArrayList<>();

	/**
	 * Assigned in setData and resolved with get() wherever the domain titles are needed, both in
	 * the table and in the editor.
	 */
	private Async<List<KeyValue>> domainValues;

	/**
	 * Built in setData; its resolved list is handed to patternMasterPanel at the end of setData.
	 */
	private Async<List<IdTitle>> contractParameterValues;

	/**
	 * Each default here is a key in the matching option list, so a fresh row shows a title. For
	 * example "0" matches the domain separator, "-1" matches the default web menu entry, and "off"
	 * matches the locked entry.
	 */
	private Param paramPatternName = new Param("Шаблон имени", "");
	private Param paramLifetime = new Param("Время жизни (дни, 0 - неограничено)", "0");
	private Param paramLimit = new Param("Лимит", "0");
	private Param paramLimitModeLK = new Param("Режим управления лимитом в ЛК", "off");
	private Param paramFace = new Param("Лицо", "0");
	private Param paramMode = new Param("Режим договора", "0");
	private Param paramStatus = new Param("Статус договора", "0");
	private Param paramDomain = new Param("Домен", "0");
	private Param paramCommentPattern = new Param("Шаблон комментария договора", "0");
	private Param paramParameter = new Param("Группа параметров договора", "0");
	private Param paramWebMenu = new Param("Web-меню", "-1");
	private Param paramPatternMode = new Param("Режим шаблона", "basic");

	/**
	 * Table row order follows this list. openEditor and the table model find a row by reference to
	 * these fields, not by position.
	 */
	private List<Param> params = Arrays.asList(
			paramPatternName,
			paramLifetime,
			paramLimit,
			paramLimitModeLK,
			paramFace,
			paramMode,
			paramStatus,
			paramCommentPattern,
			paramParameter,
			paramDomain,
			paramWebMenu,
			paramPatternMode
			);

	private PatternMasterPanel patternMasterPanel = new PatternMasterPanel();
	private GeneralParamTableModel paramTableModel = new GeneralParamTableModel();

	/**
	 * Stacks the table and the master panel in one column. Both use gridy RELATIVE (-1), so each
	 * goes below the previous one. The table has weighty 1 and takes all spare height, while the
	 * master panel has weighty 0.
	 */
	public PatternGeneralPanel(Document moduleDoc)
	{
		FontUIResource font = (FontUIResource) UIManager.get("Table.font");
		// Enlarges the table font by two points over the look-and-feel default, for example 12 to
		// 14. Row height is the new font height plus 3 pixels so the text isn't clipped.
		font = new FontUIResource( new Font(font.getName(), font.getStyle(), font.getSize()+2));

		int fontHeight = getFontMetrics(font).getHeight() + 3;

		BGUTable table = new BGUTable(paramTableModel);
		table.setFont(font);
		table.setRowHeight(fontHeight);

		table.addMouseListener(new MouseAdapter()
		{
			@Override
			public void mouseClicked(MouseEvent e)
			{
				// Only a left-button double click opens an editor, so single clicks still just
				// select a row.
				if(SwingUtilities.isLeftMouseButton(e) && e.getClickCount() == 2)
				{
					openEditor();
				}
			}
		});

		paramTableModel.setData(params);

		setLayout(new GridBagLayout());
		add(new JScrollPane(table), new GridBagConstraints(0, -1, 1, 1, 1, 1, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		add(BGSwingUtilites.setDimension(patternMasterPanel, 300, 400), new GridBagConstraints(0, -1, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * Picks the dialog type by comparing the selected Param to the fields by reference. Two-choice
	 * Params get Editor2 with the first two entries of their list, free-text Params get EditorText
	 * with a regex, and the rest get EditorList. If no row is selected, the selected Param matches
	 * none of the fields and no dialog opens.
	 */
	private void openEditor()
	{
		Param param = paramTableModel.getSelectedRow();

		if(param == paramLimitModeLK)
		{
			new Editor2(param.name, param, limitModeLKValues.get(0), limitModeLKValues.get(1)).getDialog().setVisible(true);
		}
		else if(param == paramFace)
		{
			new Editor2(param.name, param, faceValues.get(0), faceValues.get(1)).getDialog().setVisible(true);
		}
		else if(param == paramMode)
		{
			new Editor2(param.name, param, modeValues.get(0), modeValues.get(1)).getDialog().setVisible(true);
		}
		else if(param == paramPatternMode)
		{
			new Editor2(param.name, param, patternModeValues.get(0), patternModeValues.get(1)).getDialog().setVisible(true);
		}
		else if(param == paramPatternName)
		{
			new EditorText(param.name, param, ".*").getDialog().setVisible(true);
		}
		else if(param == paramLifetime)
		{
			// Digits only, so "30" is accepted while "", "-1" and "1.5" are rejected.
			new EditorText(param.name, param, "^\\d+$").getDialog().setVisible(true);
		}
		else if(param == paramLimit)
		{
			new EditorList(param.name, param, limitValues).getDialog().setVisible(true);
		}
		else if(param == paramStatus)
		{
			new EditorList(param.name, param, statusValues).getDialog().setVisible(true);
		}
		else if(param == paramDomain)
		{
			new EditorList(param.name, param, domainValues.get()).getDialog().setVisible(true);
		}
		else if(param == paramCommentPattern)
		{
			new EditorList(param.name, param, commentPatternValues).getDialog().setVisible(true);
		}
		else if(param == paramParameter)
		{
			new EditorList(param.name, param, parameterValues).getDialog().setVisible(true);
		}
		else if(param == paramWebMenu)
		{
			new EditorList(param.name, param, webMenuValues).getDialog().setVisible(true);
		}
	}

	/**
	 * Clears every option list before refilling it, so repeated calls do not pile up duplicates.
	 * The face, mode, limit mode and pattern mode lists are fixed and are not touched.
	 */
	@Override
	public void setData(Document document)
	{
		limitValues.clear();

		statusValues.clear();

		webMenuValues.clear();

		parameterValues.clear();

		commentPatternValues.clear();

		// The limit options come from a setup string split on ';', with each token used as both
		// key and title. For example "-10;0;5" gives three entries. The built-in default list
		// applies when the setup key is absent.
		StringTokenizer st = new StringTokenizer(setup.get("dbinfo.pattern.limit.values", "-1000;-500;-300;-150;-100;-50;-10;0;5;30;100;15;50;100"), ";");
		while(st.hasMoreTokens())
		{
			String value = st.nextToken();
			limitValues.add(new KeyValue(value, value));
		}

		// Added before the server entries so "-1", the default key of paramWebMenu, always has a
		// title, even if the server call below fails.
		webMenuValues.add(new KeyValue("-1", "По умолчанию"));

		// Both lookups share one try. If the status call throws, the web menu call is skipped and
		// only the error dialog appears, leaving the status list empty.
		try
		{
			getContext().getWebService(ContractStatusService.class, 0).getStatusList(false)
			.forEach(status -> statusValues.add(new KeyValue(String.valueOf(status.getId()), status.getTitle())));

			getContext().getPort(BGWebService.class).webMenuList(false)
			.forEach(webMenu -> webMenuValues.add(new KeyValue(String.valueOf(webMenu.getId()), webMenu.getGuiTitle())));
		}
		catch(Exception ex)
		{
			ClientUtils.showErrorMessageDialog(ex);
		}

		contractParameterValues = Async.of(() -> {
			List<IdTitle> values = new ArrayList<>();
			// Only attributes with a type greater than zero are kept. Each title gets its type
			// name appended in brackets, as in "Title [type]".
			getContext().getWebService(ContractParameterService.class, 0).contractParameterGroupAttrList()
			.stream()
			.filter(v -> v.getType() > 0)
			.forEach(v -> values.add(new IdTitle(v.getId(), v.getTitle() + " [" + v.getTypeName() + "]")));
			return values;

		});

		domainValues = Async.of(() -> {
			List<Domain> domains = getContext().getDirectory(Domain.class, 0).list();
			List<KeyValue> domainsWithoutParents = new ArrayList<>(domains.size() + 1);

			// The "0" key lets the default domain value show "---" instead of falling back to
			// another entry.
			KeyValue separator = new KeyValue("0", "---");
			domainsWithoutParents.add(separator);
			domains.forEach(domain -> {
				// Starts with a null title so buildDomainPath can tell the first, innermost step
				// from the later ones.
				KeyValue keyValue = new KeyValue(String.valueOf(domain.getId()), null);
				buildDomainPath(domains, domain.getId(), keyValue);
				domainsWithoutParents.add(keyValue);
			});
			return domainsWithoutParents;
		});

		// Comment pattern and parameter group options come from the passed XML, not from a
		// service. Each row's id attribute becomes the key and its radio attribute becomes the
		// title.
		XMLUtils.selectElements(document, "//comment_patterns/data/row").forEach(
				element -> commentPatternValues.add(new KeyValue(element.getAttribute("id"), element.getAttribute("radio"))));

		XMLUtils.selectElements(document, "//parameters/data/row").forEach(
				element -> parameterValues.add(new KeyValue(element.getAttribute("id"), element.getAttribute("radio"))));

		patternMasterPanel.setData(contractParameterValues.get());
	}

	/**
	 * Prepends each ancestor's title by following parent ids until an id matches no domain in the
	 * list. For example, with A (id 1, parent 0) and B (id 2, parent 1), and no domain with id 0,
	 * B's title becomes "B" and then "A => B". Each step searches the whole list again.
	 */
	private void buildDomainPath(List<Domain> domains, int id, KeyValue value)
	{
		Domain domain = domains.stream().filter(item -> item.getId() == id).findFirst().orElse(null);
		if(domain != null)
		{
			value.setValue(domain.getGuiTitle() + (value.getValue() == null ? "" : " => " + value.getValue()));
			buildDomainPath(domains, domain.getParentId(), value);
		}
	}

	@Override
	public void setPatternData(ContractPattern item)
	{
		paramPatternName.setValue(item.getNamePattern());
		paramLifetime.setValue(item.getDaysToLive());
		// The limit is formatted with at most two decimals and no trailing zeros, for example
		// 100.0 gives "100" and 150.5 gives "150.5". That lets whole amounts match the string keys
		// of limitValues in EditorList.
		paramLimit.setValue(new DecimalFormat("####.##").format(item.getClosesumma()));
		paramLimitModeLK.setValue(item.getLimitMode());
		// Param.setValue has String and int overloads, so getters of either type can be passed
		// straight in.
		paramFace.setValue(item.getFc());
		paramMode.setValue(item.getMode());
		paramStatus.setValue(item.getStatus());
		paramDomain.setValue(item.getDomainId());
		paramCommentPattern.setValue(item.getPatternId());
		paramParameter.setValue(item.getParamsGroupId());
		paramWebMenu.setValue(item.getWebMenuId());
		paramPatternMode.setValue(item.getPatternMode());

		// Repaints the table, because the Params were changed directly and not through the model.
		paramTableModel.fireTableDataChanged();

		patternMasterPanel.setValue(item);
	}

	/**
	 * Returns false and shows an error when the comment pattern or parameter group value parses
	 * below -1. The attributes set before that check stay on the request.
	 */
	@Override
	public boolean setRequestData(Request request)
	{
		request.setAttribute("dtl", paramLifetime.getValue());
		request.setAttribute("name_pattern", paramPatternName.getValue());
		request.setAttribute("domainId", paramDomain.getValue());
		request.setAttribute("limit", paramLimit.getValue());
		request.setAttribute("status", paramStatus.getValue());
		request.setAttribute("limitMode", paramLimitModeLK.getValue());
		request.setAttribute("mode", paramMode.getValue());
		request.setAttribute("face", paramFace.getValue());
		request.setAttribute("patternMode", paramPatternMode.getValue());

		// The pattern mode value is sent under both "patternMode" and "pattern_mode".
		request.setAttribute("web_menu_id", paramWebMenu.getValue());
		request.setAttribute("pattern_mode", paramPatternMode.getValue());
		request.setAttribute("masterHandlerClass", patternMasterPanel.getHandlerClass());
		request.setAttribute("masterRequiredParameterIds", Utils.toString(patternMasterPanel.getMasterRequiredParameterIds()));
		request.setAttribute("masterOptionalParameterIds", Utils.toString(patternMasterPanel.getMasterOptionalParameterIds()));
		request.setAttribute("masterTariffMode", patternMasterPanel.getMasterTariffMode());

		int value = Utils.parseInt(paramCommentPattern.getValue());
		// Accepts -1 and above, so the default "0" passes.
		if(value >= -1)
		{
			request.setAttribute(TITLE_PATTERN_ID, value);
		}
		else
		{
			ClientUtils.showErrorMessageDialog("Не выбран шаблон комментария!");
			return false;
		}

		value = Utils.parseInt(paramParameter.getValue());
		if(value >= -1)
		{
			request.setAttribute("parameter", value);
		}
		else
		{
			ClientUtils.showErrorMessageDialog("Не выбрана группа параметров договора!");
			return false;
		}

		return true;
	}

	/**
	 * These values must stay equal to the field initializers above, so a reset looks like a
	 * freshly built panel. Unlike setPatternData, it does not fire a table change.
	 */
	@Override
	public void resetData()
	{
		paramPatternName.setValue("");
		paramLifetime.setValue("0");
		paramLimit.setValue("0");
		paramLimitModeLK.setValue("off");
		paramFace.setValue("0");
		paramMode.setValue("0");
		paramStatus.setValue("0");
		paramDomain.setValue("0");
		paramCommentPattern.setValue("0");
		paramParameter.setValue("0");
		paramWebMenu.setValue("-1");
		paramPatternMode.setValue("basic");
	}

	@SuppressWarnings("serial")
	class GeneralParamTableModel
		extends BGTableModel<Param>
	{
		public GeneralParamTableModel()
		{
			super(GeneralParamTableModel.class.getName());
		}

		@Override
		protected void initColumns()
		{
			addColumn("Параметр", 300, 400, 500, "name", true, HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Значение", 200, 300, -1, "value", true, HorizontalAlignmentTableCellRenderer.LEFT());
		}

		/**
		 * For list-backed rows, the value column shows the title whose key matches the stored
		 * value. The name, lifetime and limit rows fall through to the plain value. Limit keys
		 * equal their titles, so no lookup is needed for them.
		 */
		@Override
		public Object getValue(Param val, int column)
			throws BGException
		{
			String identifier = getIdentifier(column);

			if("value".equals(identifier))
			{
				if(val == paramFace)
				{
					return getVal(val, faceValues);
				}
				else if(val == paramMode)
				{
					return getVal(val, modeValues);
				}
				else if(val == paramLimitModeLK)
				{
					return getVal(val, limitModeLKValues);
				}
				else if(val == paramPatternMode)
				{
					return getVal(val, patternModeValues);
				}
				else if(val == paramStatus)
				{
					return getVal(val, statusValues);
				}
				else if(val == paramCommentPattern)
				{
					return getVal(val, commentPatternValues);
				}
				else if(val == paramParameter)
				{
					return getVal(val, parameterValues);
				}
				else if(val == paramWebMenu)
				{
					return getVal(val, webMenuValues);
				}
				else if(val == paramDomain)
				{
					return getVal(val, domainValues.get());
				}
				else
				{
					return super.getValue(val, column);
				}
			}
 
			return super.getValue(val, column);
		}

		private String getVal(Param param, List<KeyValue> values)
		{
			// The orElse argument is evaluated even when a match exists. A value with no matching
			// key shows the first entry's title, or the raw value when the list is empty.
			return values.stream().filter(item -> item.getKey().equals(param.getValue())).findFirst().map(KeyValue::getGuiTitle).orElse(values.isEmpty() ? param.getValue() : values.get(0).getGuiTitle());
		}
	}

	/**
	 * Mutable holder edited in place by the dialogs. The table reads the same instances, so an
	 * applied edit shows on the next repaint.
	 */
	public class Param
	{
		private final String name;
		private String value;

		public Param(String name, String value)
		{
			this.name = name;
			this.value = value;
		}

		public String getName()
		{
			return name;
		}

		public String getValue()
		{
			return value;
		}

		public void setValue(String value)
		{
			this.value = value;
		}

		public void setValue(int value)
		{
			this.value = String.valueOf(value);
		}
	}

	/**
	 * Accepts the text only when the whole string matches regexp (String.matches). Otherwise it
	 * reports an error, returns false and leaves the Param unchanged.
	 */
	class EditorText
		extends BGEditorDialog<Param>
	{
		private String regexp = ".*";
		private BGTextField value = new BGTextField(40);

		public EditorText(String title, Param data, String regexp)
		{
			super(title, data);
			this.regexp = regexp;
		}

		@Override
		public void doDialogPanel()
		{
			value.setHorizontalAlignment(SwingConstants.CENTER);
			panel.add(value, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

			// Prefilled with the current value, so pressing apply without editing keeps it,
			// provided it still matches the regex.
			value.setText(data.getValue());
		}

		@Override
		public boolean doApply() throws Exception
		{
			if(value.getText().matches(regexp))
			{
				data.setValue(value.getText());
			}
			else
			{
				ClientUtils.showErrorMessageDialog("Некорректное значение параметра");
				return false;
			}

			return true;
		}
	}

	class EditorList
		extends BGEditorDialog<Param>
	{
		private List<KeyValue> values = new ArrayList<>();
		private BGUComboBox<KeyValue> list = new BGUComboBox<>();

		public EditorList(String title, Param data, List<KeyValue> values)
		{
			super(title, data);
			this.values = values;
		}

		@Override
		public void doDialogPanel()
		{
			panel.add(list, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1, 0, GridBagConstraints.CENTER,
					GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

			list.setData(values);
			// The current value is preselected. If its key is not in the list, the first entry is
			// selected, or none when the list is empty.
			list.setSelectedItem(values.stream().filter(item -> item.getKey().equals(data.getValue())).findFirst().orElse(values.isEmpty() ? null : values.get(0)));
		}

		@Override
		public boolean doApply() throws Exception
		{
			// Stores only the key. The title is looked up again when the table is drawn. An empty
			// list keeps the value.
			if(list.getSelectedItem() != null)
			{
				data.setValue(list.getSelectedItem().getKey());
			}
			return true;
		}
	}

	/**
	 * Offers two choices as toggle buttons in one ButtonGroup, which carries the keys as action
	 * commands.
	 */
	class Editor2
		extends BGEditorDialog<Param>
	{
		private KeyValue value1;
		private KeyValue value2;
		private ButtonGroup buttonGroup = new ButtonGroup();
		private JToggleButton button1 = new JToggleButton();
		private JToggleButton button2 = new JToggleButton();

		public Editor2(String title, Param data, KeyValue value1, KeyValue value2)
		{
			super(title, data);
			this.value1 = value1;
			this.value2 = value2;
		}

		@Override
		public void doDialogPanel()
		{
			// The button shows the entry's value as its text and carries its key as the action
			// command. doApply reads that command back as the new value.
			button1.setText(value1.getValue());
			button1.setActionCommand(value1.getKey());

			buttonGroup.add(button1);

			button2.setText(value2.getValue());
			button2.setActionCommand(value2.getKey());

			buttonGroup.add(button2);

			panel.add(button1, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
					GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

			panel.add(button2, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0, 0, GridBagConstraints.CENTER,
					GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

			// Selects the button whose key equals the current value. If the value matches neither
			// key, both buttons start unselected.
			Enumeration<AbstractButton> enumeration = buttonGroup.getElements();

			while(enumeration.hasMoreElements())
			{
				AbstractButton abstractButton = enumeration.nextElement();
				abstractButton.setSelected(abstractButton.getActionCommand().equals(data.getValue()));
			}
		}

		@Override
		public boolean doApply()
			throws Exception
		{
			// Stores the action command of the selected button, which is one of the two keys
			// passed to the constructor.
			data.setValue(buttonGroup.getSelection().getActionCommand());

			return true;
		}
	}
}
