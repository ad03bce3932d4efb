/*
 * Builds a Swing panel for browsing and editing an address directory that runs from countries to
 * cities, then a city's streets, quarters and areas, then houses. The left search panel holds, for
 * each level, a filter field, a search-mode combo and clear and search buttons. The right panel
 * shows the current level's table, the paging controls and an inline editor. Double-clicking a row
 * locks that level's filter to the chosen title, stores its id in objectIdMap and moves one level
 * down; setData then queries with those stored parent ids. Countries, cities and city items come
 * from AddressService calls, while houses come from an XML request that setDocument reads, and
 * new, edit, delete and import all act on the level held in the mode field.
 */
package ru.seltevo.bgbilling.client.directory.address;

import seltevo.billing.module.common.BGComboBox;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGControlPanelPages;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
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
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.directory.api.common.service.DirectoryService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.AbstractBGUPanel;
import ru.seltevo.common.client.BGButtonPanelRestoreOkCancelHelp;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.CityItem;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;

/**
 * The refresh and edit names passed to performAction are the names of actions created in
 * initActions.
 */
public class DirectoryAddressEditorTab extends AbstractBGUPanel<ClientContext, BGUPanel>
{
	/**
	 * Level keys shared by every map, the card layout and the mode field; each search panel,
	 * filter field and button uses one as its name or action command.
	 */
	private static final String COUNTRY		= "country";
	private static final String CITY		= "city";
	private static final String STREET		= "street";
	private static final String AREA		= "area";
	private static final String QUARTER		= "quarter";
	private static final String HOUSE		= "house";

	/**
	 * Current level. Each setData call sets it first, and every action, the import button and the
	 * import dialog read it to decide what to act on.
	 */
	private String mode = COUNTRY;

	/**
	 * Resource bundle base name (this package plus .setup), built in jbInit. Editor classes are
	 * looked up in it under the key level + ".editor.class", e.g. house.editor.class.
	 */
	private String rbName;

	/**
	 * Cards are keyed country, city, cityItem and house; the street, quarter and area levels all
	 * share the cityItem card.
	 */
	private CardLayout tableLayout = new CardLayout();
	private JPanel tablePanel = new JPanel();

	/**
	 * Container for the inline editor, hidden at first. showEditor swaps an editor into
	 * editorViewPanel and shows it; ok, cancel, a search, or Enter in a filter hides it again.
	 */
	private JPanel editorPanel = new JPanel();
	private JPanel editorViewPanel = new JPanel();
	private JLabel titleLabel;
	private JLabel subTitleLabel = new JLabel("");
	private JLabel recordCountLabel = new JLabel("Всего записей: 0");
	private JButton importButton = new JButton("Импорт...");

	private JTabbedPane tabbedPane = new JTabbedPane();

	/**
	 * Editor created by the latest showEditor call; ok asks it to stop editing before the editor
	 * area closes.
	 */
	private AddressEditorPanelBase currentViewPanel = null;

	private BGButtonPanelRestoreOkCancelHelp okCancelPanel;

	private BGControlPanelPages pagePanel = new BGControlPanelPages();

	/**
	 * Per-level maps filled while the UI is built. tableMap holds the country, city and house
	 * tables, and tableModelMap holds only the house model, which setDocument fills.
	 */
	private Map<String, Component> tableMap = new HashMap<>();
	private Map<String, BGButton> buttonMap = new HashMap<>();
	/**
	 * Filter fields per level. A field that is not editable marks its level as chosen, and the new
	 * action checks for that.
	 */
	private Map<String, BGTextField> filterMap = new HashMap<>();
	/**
	 * Chosen id per level, -1 when none. setData sends these as parent ids and tests them with >
	 * 0.
	 */
	private Map<String, Integer> objectIdMap = new HashMap<>();
	/**
	 * Search-mode combo per level; getSearchMode turns its label into the token sent with each
	 * search.
	 */
	private Map<String, BGComboBox<String>> searchModeMap = new HashMap<>();
	private Map<String, BGTableModel<Element>> tableModelMap = new HashMap<>();

	private CountryTableModel countryTableModel = new CountryTableModel();
	private CityTableModel cityTableModel = new CityTableModel();

	/**
	 * One table serves the street, quarter and area levels. setData replaces its model on each
	 * load, so handlers read the model from the table rather than from a field.
	 */
	private BGUTable cityItemTable = new BGUTable(new CityItemTableModel(""));

	/**
	 * Service and directories are fetched lazily from the context on first use and then cached.
	 */
	private DirectoryService directoryService = null;
	private Directory<City> cityDirectory = null;
	private Directory<Country> countryDirectory = null;

	/**
	 * Fills the maps, tables and listeners before the layout is built, because the search and
	 * result panels read these maps. The refresh at the end needs the filter fields that
	 * getSearchPanel registers.
	 */
	@Override
	protected void jbInit() throws Exception
	{
		rbName = getClass().getPackage().getName() + ".setup";

		tableModelMap.put(HOUSE, new HouseTableModel());

		// Each table is wrapped in a scroll pane and added as a card under its level key.
		tableMap.put(COUNTRY, new BGUTable(countryTableModel));
		tableMap.put(CITY, new BGUTable(cityTableModel));
		tableMap.put(HOUSE, new BGUTable(tableModelMap.get(HOUSE)));

		tablePanel.setLayout(tableLayout);
		tablePanel.add(new JScrollPane(tableMap.get(COUNTRY)), COUNTRY);
		tablePanel.add(new JScrollPane(tableMap.get(CITY)), CITY);
		tablePanel.add(new JScrollPane(cityItemTable), "cityItem");
		tablePanel.add(new JScrollPane(tableMap.get(HOUSE)), HOUSE);

		// Every level starts unselected with the -1 sentinel; unsetBlock restores the same value.
		objectIdMap.put(COUNTRY, -1);
		objectIdMap.put(CITY, -1);
		objectIdMap.put(STREET, -1);
		objectIdMap.put(AREA, -1);
		objectIdMap.put(QUARTER, -1);
		objectIdMap.put(HOUSE, -1);

		titleLabel = new JLabel("")
		{
			{
				setFont(new Font("Dialog", Font.BOLD, 18));
			}
		};

		subTitleLabel.setFont(new Font("Dialog", Font.BOLD, 16));

		// Double-clicking a country locks the country filter to it, goes back to page 1 and lists
		// that country's cities.
		tableMap.get(COUNTRY).addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2)
				{
					Object sourceObject = e.getSource();
					if (sourceObject instanceof BGUTable)
					{
						Country country = countryTableModel.getSelectedRow();
						if(country != null)
						{
							setBlock(COUNTRY, String.valueOf(country.getId()), country.getTitle());
							pagePanel.setPageIndex(1);
							setData(CITY);
						}
					}
				}
			}
		});

		// Double-clicking a city locks both the city and its country, taken from the row, so the
		// country filter matches even if no country was picked first. city.getCountry() is also
		// set by CityTableModel.getValue when the country column is rendered.
		tableMap.get(CITY).addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2)
				{
					Object sourceObject = e.getSource();
					if (sourceObject instanceof BGUTable)
					{
						City city = cityTableModel.getSelectedRow();
						if(city != null)
						{
							setBlock(CITY, String.valueOf(city.getId()), city.getTitle());
							setBlock(COUNTRY, String.valueOf(city.getCountryId()), city.getCountry().getTitle());
							pagePanel.setPageIndex(1);
							setData(STREET);
						}
					}
				}
			}
		});
		// Only the street level drills down to houses; double-clicks on quarter or area rows do
		// nothing. It locks street, city and country from the row's nested city, whose title and
		// country CityItemTableModel.getValue fills in while rendering.
		cityItemTable.addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if(e.getClickCount() == 2 && STREET.equals(mode))
				{
					Object sourceObject = e.getSource();
					if (sourceObject instanceof BGUTable)
					{
						CityItem cityItem = ((CityItemTableModel)cityItemTable.getModel()).getSelectedRow();
						if(cityItem != null)
						{
							setBlock(STREET, String.valueOf(cityItem.getId()), cityItem.getTitle());
							setBlock(CITY, String.valueOf(cityItem.getCity().getId()), cityItem.getCity().getTitle());
							setBlock(COUNTRY, String.valueOf(cityItem.getCity().getCountry().getId()), cityItem.getCity().getCountry().getTitle());
							pagePanel.setPageIndex(1);
							setData(HOUSE);
						}
					}
				}
			}
		});
		// A double-click on a house opens its editor through the edit action.
		tableMap.get(HOUSE).addMouseListener(new MouseAdapter()
		{
			public void mouseClicked(MouseEvent e)
			{
				if (e.getClickCount() == 2)
				{
					performAction("edit");
				}
			}
		});

		// The paging controls fire property changes; any change whose name starts with "to"
		// reloads the current level at the page the panel now holds.
		pagePanel.addPropertyChangeListener(new PropertyChangeListener()
		{
			@Override
			public void propertyChange(PropertyChangeEvent evt)
			{
				String name = evt.getPropertyName();
				if ((name != null) && (name.startsWith("to")))
				{
					setData(mode);
				}
			}
		});

		// Ok and cancel from the editor's button row go to okCancel_actionPerformed.
		okCancelPanel = new BGButtonPanelRestoreOkCancelHelp();
		okCancelPanel.addActionListener(actionEvent -> okCancel_actionPerformed(actionEvent));

		setLayout(new BorderLayout());
		// Search panel on the left, results on the right. getSearchPanel runs here, so the filter
		// fields exist before the refresh below.
		add(new BGSplitPaneNoBorder(JSplitPane.HORIZONTAL_SPLIT, getSearchPanel(), getResultPanel(), 400L), BorderLayout.CENTER);

		// The first load shows the country list.
		performAction("refresh");
	}

	/**
	 * Each action reads mode to pick its table or its service call, so it targets the level most
	 * recently passed to setData.
	 */
	protected void initActions()
	{
		new DefaultAction("refresh", "Обновить")
		{
			public void actionPerformedImpl(ActionEvent e) throws Exception
			{
				setData(COUNTRY);
			}
		};

		new DefaultAction("new", "Новый элемент")
		{
			public void actionPerformedImpl(ActionEvent e) throws Exception
			{
				// The editor class comes from the resource bundle, e.g. the key city.editor.class
				// while cities are shown.
				String clientClassName = ClientUtils.getValueFromResourceBundle(rbName, mode + ".editor.class");
				// A new item needs every parent level locked: a city needs a country; a street,
				// quarter or area needs a country and a city; a house needs a country, a city and
				// a street. An editable filter means that parent is not chosen yet. Countries need
				// no parent.
				if(!mode.equals(COUNTRY))
				{
					if(mode.equals(CITY))
					{
						if(filterMap.get(COUNTRY).isEditable())
						{
							ClientUtils.showErrorMessageDialog("Выберите сначала страну.");
							return;
						}
					}
					else if(mode.equals(AREA) || mode.equals(QUARTER) || mode.equals(STREET))
					{
						if(filterMap.get(COUNTRY).isEditable() || filterMap.get(CITY).isEditable())
						{
							ClientUtils.showErrorMessageDialog("Выберите страну и город");
							return;
						}
					}
					else if(mode.equals(HOUSE))
					{
						if(filterMap.get(COUNTRY).isEditable() || filterMap.get(CITY).isEditable() || filterMap.get(STREET).isEditable())
						{
							ClientUtils.showErrorMessageDialog("Выберите страну, город и улицу.");
							return;
						}
					}
				}
				// With no id and no item, showEditor takes the parent ids and titles from
				// objectIdMap and the filter fields.
				showEditor(clientClassName, null, null);
			}
		};

		new DefaultAction("edit", "Редактировать")
		{
			public void actionPerformedImpl(ActionEvent e) throws Exception
			{
				// id and item come from the selected row of the current level's model; showEditor
				// reads parent ids and titles from the item.
				String id = null;
				Object item = null;
				if(COUNTRY.equals(mode))
				{
					Country country = countryTableModel.getSelectedRow();
					if(country == null)
					{
						ClientUtils.showErrorMessageDialog("Выберите строку для редактирования!");
						return;
					}
					id = String.valueOf(country.getId());
					item = country; 
				}
				else if(CITY.equals(mode))
				{
					City city = cityTableModel.getSelectedRow();
					if(city == null)
					{
						ClientUtils.showErrorMessageDialog("Выберите строку для редактирования!");
						return;
					}
					id = String.valueOf(city.getId());
					item = city;
				}
				else if (STREET.equals(mode) || AREA.equals(mode) || QUARTER.equals(mode))
				{
					CityItem cityItem = ((CityItemTableModel)cityItemTable.getModel()).getSelectedRow();
					if(cityItem == null)
					{
						ClientUtils.showErrorMessageDialog("Выберите строку для редактирования!");
						return;
					}
					id = String.valueOf(cityItem.getId());
					item = cityItem;
				}
				else
				{
					// Any other level is read from tableModelMap, which holds only the house
					// model; its rows are XML elements with an id attribute.
					BGTableModel<Element> tableModel = tableModelMap.get(mode);
					Element element = tableModel.getSelectedRow();
					if(element == null)
					{
						ClientUtils.showErrorMessageDialog("Выберите строку для редактирования!");
						return;
					}
					id = element.getAttribute("id");
					item = element;
				}
				
				// Houses are edited only while the street tab (index 0) is selected. This check
				// comes after the row check, so an empty selection reports that error first.
				int submode = tabbedPane.getSelectedIndex();
				if(submode != 0 && mode.equals(HOUSE))
				{
					ClientUtils.showErrorMessageDialog("Выберите закладку \"Улицы\" в фильтре.");
					return;
				}

				showEditor(ClientUtils.getValueFromResourceBundle(rbName, mode + ".editor.class"), id, item);
			}
		};

		new DefaultAction("delete", "Удалить")
		{
			public void actionPerformedImpl(ActionEvent e) throws Exception
			{
				// -1 marks no selection. The title falls back to "?" but is used only once an id
				// has been found.
				int id = -1;
				Element element = null;
				String title = "?";

				if (COUNTRY.equals(mode))
				{
					Country country = countryTableModel.getSelectedRow();
					if (country != null)
					{
						id = country.getId();
						title = country.getTitle();
					}
				}
				else if (CITY.equals(mode))
				{
					City city = cityTableModel.getSelectedRow();
					if (city != null)
					{
						id = city.getId();
						title = city.getTitle();
					}
				}
				else if (AREA.equals(mode) || STREET.equals(mode) || QUARTER.equals(mode))
				{
					CityItem cityItem = ((CityItemTableModel)cityItemTable.getModel()).getSelectedRow();
					if (cityItem != null)
					{
						id = cityItem.getId();
						title = cityItem.getTitle();
					}
				}
				else
				{
					element = tableModelMap.get(mode).getSelectedRow();
					if (element != null)
					{
						// A missing or non-numeric id attribute parses to -1 and ends at the
						// selection error below.
						id = Utils.parseInt(element.getAttribute("id"), -1);
						title = element.getAttribute("title");
					}
				}

				if (id < 0)
				{
					ClientUtils.showErrorMessageDialog("Выберите строку для редактирования!");
					return;
				}

				// Deletes only after the user confirms, with the row title shown.
				if (ClientUtils.confirmDelete(title))
				{
					try
					{
						// Each level calls its own service method. City, area, quarter and street
						// share addressDirectoryDelete and differ only in the numeric code; these
						// are the same codes the import dialog sends for those levels.
						if (mode.equals(COUNTRY))
						{
							getDirectoryService().addressCountryDelete(id, "new");
						}
						else if (mode.equals(HOUSE))
						{
							getDirectoryService().addressHouseDelete(id);
						}
						else if (mode.equals(CITY))
						{
							getDirectoryService().addressDirectoryDelete(id, 5, "new");
						}
						else if (mode.equals(AREA))
						{
							getDirectoryService().addressDirectoryDelete(id, 6, "new");
						}
						else if (mode.equals(QUARTER))
						{
							getDirectoryService().addressDirectoryDelete(id, 8, "new");
						}
						else if (mode.equals(STREET))
						{
							getDirectoryService().addressDirectoryDelete(id, 7, "new");
						}
						// Reloads the same level so the deleted row disappears. On a service error
						// the error is shown instead and the table is not reloaded.
						setData(mode);
					}
					catch (Exception ex)
					{
						ClientUtils.showErrorMessageDialog(ex);
					}
				}
			}
		};
	}

	/**
	 * Looked up once from the context and reused afterwards.
	 */
	private DirectoryService getDirectoryService()
	{
		if(directoryService == null)
		{
			directoryService = getContext().getPort(DirectoryService.class);
		}
		return directoryService;
	}

	/**
	 * On failure the error is shown and null is returned. The field stays null, so the next call
	 * tries again.
	 */
	private Directory<City> getCityDirectory()
	{
		if(cityDirectory == null)
		{
			try
			{
				cityDirectory = getContext().getDirectory(City.class);
			}
			catch (Exception ex)
			{
				ClientUtils.showErrorMessageDialog(ex);
			}
		}
		return cityDirectory;
	}

	/**
	 * Same lazy lookup and retry rule as getCityDirectory, for countries.
	 */
	private Directory<Country> getCountryDirectory()
	{
		if(countryDirectory == null)
		{
			try
			{
				countryDirectory = getContext().getDirectory(Country.class);
			}
			catch (Exception ex)
			{
				ClientUtils.showErrorMessageDialog(ex);
			}
		}
		return countryDirectory;
	}

	/**
	 * Creates the level's editor from its class name, fills in its parent context and shows it
	 * below the table. setId is called before init, and setData runs last, once the ids and labels
	 * are in place.
	 */
	private void showEditor(String clientClassName, String id, Object item) throws BGException
	{
		currentViewPanel = Utils.newInstance(clientClassName, AddressEditorPanelBase.class);
		currentViewPanel.setId(id);
		currentViewPanel.init(clientClassName, 0);
		currentViewPanel.setModule(getContext().getModule());

		// The editor area is hidden while its content is replaced and shown only after the new
		// editor has loaded its data.
		editorPanel.setVisible(false);
		editorViewPanel.removeAll();
		editorViewPanel.add(currentViewPanel);

		// Editing takes the parent ids and titles from the selected row; creating takes them from
		// the locked filters and objectIdMap.
		if(item != null)
		{
			if(mode.equals(CITY))
			{
				City city = (City)item;
				currentViewPanel.setCountryId(city.getCountryId());
				currentViewPanel.setCountryLable("Страна: " + city.getCountry().getTitle());
			}
			else if(mode.equals(AREA) || mode.equals(QUARTER) || mode.equals(STREET))
			{
				CityItem cityItem = (CityItem)item;
				currentViewPanel.setCountryId(cityItem.getCity().getCountryId());
				currentViewPanel.setCityId(cityItem.getCity().getId());
				currentViewPanel.setCountryLable("Страна: " + cityItem.getCity().getCountry().getTitle());
				currentViewPanel.setCityLable("Город: " + cityItem.getCity().getTitle());
			}
			else if(mode.equals(HOUSE))
			{
				// House rows carry their parent ids as string attributes; Integer.valueOf throws
				// NumberFormatException if one is missing or not a number.
				Element element = (Element)item;
				currentViewPanel.setCountryId(Integer.valueOf(element.getAttribute("country_id")));
				currentViewPanel.setCityId(Integer.valueOf(element.getAttribute("city_id")));
				currentViewPanel.setItemId(Integer.valueOf(element.getAttribute("item_id")));
				currentViewPanel.setCountryLable("Страна: " + element.getAttribute("country_title"));
				currentViewPanel.setCityLable("Город: " + element.getAttribute("city_title"));
				currentViewPanel.setStreetLable("Улица: " + element.getAttribute("item_title"));
			}
		}
		else
		{
			// For a new item the ids are whatever objectIdMap holds; the new action has already
			// checked that these levels are locked.
			if(mode.equals(CITY))
			{
				currentViewPanel.setCountryId(Integer.valueOf(objectIdMap.get(COUNTRY)));
				currentViewPanel.setCountryLable("Страна: " + filterMap.get(COUNTRY).getText());
			}
			else if(mode.equals(AREA) || mode.equals(QUARTER) || mode.equals(STREET))
			{
				currentViewPanel.setCountryId(Integer.valueOf(objectIdMap.get(COUNTRY)));
				currentViewPanel.setCityId(Integer.valueOf(objectIdMap.get(CITY)));
				currentViewPanel.setCountryLable("Страна: " + filterMap.get(COUNTRY).getText());
				currentViewPanel.setCityLable("Город: " + filterMap.get(CITY).getText());
			}
			else if(mode.equals(HOUSE))
			{
				currentViewPanel.setCountryId(Integer.valueOf(objectIdMap.get(COUNTRY)));
				currentViewPanel.setCityId(Integer.valueOf(objectIdMap.get(CITY)));
				currentViewPanel.setItemId(Integer.valueOf(objectIdMap.get(STREET)));
				currentViewPanel.setCountryLable("Страна: " + filterMap.get(COUNTRY).getText());
				currentViewPanel.setCityLable("Город: " + filterMap.get(CITY).getText());
				currentViewPanel.setStreetLable("Улица: " + filterMap.get(STREET).getText());
			}
		}

		currentViewPanel.setData();

		editorPanel.setVisible(true);
		editorViewPanel.invalidate();
	}

	/**
	 * Clearing a level also clears every level below it, so no child stays locked under a changed
	 * parent. For example, clearing city unsets city, street, area, quarter and house but keeps
	 * the country. An unknown key does nothing.
	 */
	private void resetData(String string)
	{
		if (COUNTRY.equals(string))
		{
			unsetBlock(COUNTRY);
			unsetBlock(CITY);
			unsetBlock(STREET);
			unsetBlock(AREA);
			unsetBlock(QUARTER);
			unsetBlock(HOUSE);
		}
		else if (CITY.equals(string))
		{
			unsetBlock(CITY);
			unsetBlock(STREET);
			unsetBlock(AREA);
			unsetBlock(QUARTER);
			unsetBlock(HOUSE);
		}
		else if (STREET.equals(string) || AREA.equals(string) || QUARTER.equals(string))
		{
			unsetBlock(STREET);
			unsetBlock(AREA);
			unsetBlock(QUARTER);
			unsetBlock(HOUSE);
		}
		else if (HOUSE.equals(string))
		{
			unsetBlock(HOUSE);
		}
	}

	/**
	 * The three tabs are street (index 0), quarter (1) and area (2); setData sends this index as
	 * the house submode and the edit action checks it.
	 */
	private JPanel getSearchPanel()
	{
		tabbedPane.add(getSearchPanel("", STREET), "Улица");
		tabbedPane.add(getSearchPanel("", QUARTER), "Квартал");
		tabbedPane.add(getSearchPanel("", AREA), "Район");

		int y = 0;

		JPanel panel = new JPanel(new GridBagLayout());
		panel.setBorder(new BGTitleBorder("Параметры поиска"));
		// The width is fixed at 300 and the preferred height kept, by setting the minimum,
		// preferred and maximum size to the same value.
		Dimension dimension = panel.getPreferredSize();
		dimension.setSize(300, dimension.getHeight());
		panel.setMinimumSize(dimension);
		panel.setPreferredSize(dimension);
		panel.setMaximumSize(dimension);

		panel.add(getSearchPanel("Страна:", COUNTRY), new GridBagConstraints(0, y++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));
		panel.add(getSearchPanel("Город:", CITY), new GridBagConstraints(0, y++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));

		panel.add(tabbedPane, new GridBagConstraints(0, y++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(20, 10, 5, 10), 0, 0));

		panel.add(getSearchPanel("Дом/дробь:", HOUSE), new GridBagConstraints(0, y++, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 0, 0, 0), 0, 0));

		// Glue takes the spare vertical space so the controls stay packed at the top.
		panel.add(Box.createGlue(), new GridBagConstraints(0, y++, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		return panel;
	}

	/**
	 * Stacks the header row, the table cards and the inline editor vertically.
	 */
	private JPanel getResultPanel()
	{
		// Import passes the parent id of the current level: the country for cities, the city for
		// streets, quarters and areas, and the street for houses. At the country level the button
		// is hidden and a click does nothing.
		importButton.addActionListener(e -> {
			if(!STREET.equals(mode) && !AREA.equals(mode) && !QUARTER.equals(mode))
			{
				if(CITY.equals(mode))
				{
					new ImportDialog("Импорт", objectIdMap.get(COUNTRY)).getDialog().setVisible(true);
				}
				else if(HOUSE.equals(mode))
				{
					new ImportDialog("Импорт", objectIdMap.get(STREET)).getDialog().setVisible(true);
				}
			}
			else
			{
				new ImportDialog("Импорт", objectIdMap.get(CITY)).getDialog().setVisible(true);
			}
		});

		JPanel navPanel = new JPanel(new GridBagLayout());
		navPanel.add(titleLabel, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 15), 0, 0));
		navPanel.add(subTitleLabel, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 30), 0, 0));
		navPanel.add(importButton, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 20), 0, 0));
		navPanel.add(recordCountLabel, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 1.0, 0.0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(0, 0, 0, 20), 0, 0));
		navPanel.add(pagePanel, new GridBagConstraints(GridBagConstraints.RELATIVE, 0, 1, 1, 0.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		editorPanel.setVisible(false);
		editorPanel.setLayout(new GridBagLayout());
		editorViewPanel.setLayout(new BorderLayout());
		editorPanel.add(editorViewPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
		editorPanel.add(okCancelPanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(navPanel, new GridBagConstraints(0, 0, 1, 1, 1.0, 0.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 0, 5), 0, 0));
		panel.add(tablePanel, new GridBagConstraints(0, 1, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(5, 5, 5, 5), 0, 0));
		panel.add(editorPanel, new GridBagConstraints(0, 2, 1, 1, 1.0, 1.0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 5, 5, 5), 0, 0));
		return panel;
	}

	/**
	 * Ok closes the editor and reloads only if stopEdit returns true, so a failed save leaves the
	 * editor open. Cancel closes it without reloading.
	 */
	private void okCancel_actionPerformed(ActionEvent actionEvent)
	{
		String actionCommand = actionEvent.getActionCommand();
		if ("ok".equals(actionCommand) && currentViewPanel != null && currentViewPanel.stopEdit())
		{
			editorPanel.setVisible(false);
			setData(mode);
		}

		if("cancel".equals(actionCommand))
		{
			editorPanel.setVisible(false);
		}
	}

	/**
	 * Builds one level's filter block and registers its field in filterMap. The field is named
	 * after the level so the Enter handler can tell setData which level to load.
	 */
	private JPanel getSearchPanel(String title, String table)
	{
		BGTextField filter = new BGTextField();
		filter.setName(table);
		filter.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				// Enter hides the editor and searches from page 1.
				if (e.getKeyChar() == '\n')
				{
					editorPanel.setVisible(false);
					pagePanel.setPageIndex(1);
					setData(((BGTextField) e.getSource()).getName());
				}
			}
		});

		filterMap.put(table, filter);

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(new JLabel(title), new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(10, 10, 5, 10), 0, 0));
		panel.add(filter, new GridBagConstraints(0, 1, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 5, 10), 0, 0));
		panel.add(getButtonPanel(table), new GridBagConstraints(0, 2, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets(0, 10, 5, 10), 0, 0));

		return panel;
	}

	/**
	 * Both buttons carry the level key as their action command. The clear button unlocks this
	 * level and those below it, then reloads it; the search button only reloads from page 1. Only
	 * the search button goes into buttonMap, so locking a level disables search but leaves clear
	 * usable.
	 */
	private JPanel getButtonPanel(String command)
	{
		BGButton clearButton = new BGButton("X");
		clearButton.setActionCommand(command);
		clearButton.addActionListener(actionEvent -> {
			pagePanel.setPageIndex(1);
			resetData(actionEvent.getActionCommand());
			setData(actionEvent.getActionCommand());
		});

		BGButton searchButton = new BGButton(">>");
		searchButton.setActionCommand(command);
		searchButton.addActionListener(actionEvent -> {
			editorPanel.setVisible(false);
			pagePanel.setPageIndex(1);
			setData(actionEvent.getActionCommand());
		});
		buttonMap.put(command, searchButton);

		// Item order and text must match getSearchMode, which compares the selected label.
		BGComboBox<String> comboBox = new BGComboBox<String>();
		comboBox.addItem("подстрока");
		comboBox.addItem("начинается");
		comboBox.addItem("заканчивается");
		comboBox.addItem("равна");
		searchModeMap.put(command, comboBox);

		JPanel panel = new JPanel(new GridBagLayout());
		panel.add(comboBox, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
		panel.add(clearButton, new GridBagConstraints(1, 0, 1, 1, 0, 0, GridBagConstraints.EAST, GridBagConstraints.NONE, new Insets(5, 0, 0, 5), 0, 0));
		panel.add(searchButton, new GridBagConstraints(2, 0, 1, 1, 0, 0, GridBagConstraints.CENTER, GridBagConstraints.NONE, new Insets(5, 0, 0, 0), 0, 0));

		return panel;
	}

	/**
	 * Stores mode first, then loads that level. Country, city and city-item levels go through
	 * AddressService with the level's filter text, search-mode token and current page; the house
	 * level goes through an XML request. Nothing loads until the search panels exist, because
	 * filterMap is empty before that. Errors are shown in a dialog, and mode keeps its new value.
	 */
	public void setData(String mode)
	{
		this.mode = mode;

		if (!filterMap.isEmpty())
		{
			String titleLabelText = "";
			String subTitleLabelText = "";

			try
			{
				AddressService addressService = getContext().getPort(AddressService.class);

				// false when the mode is loaded through a server request rather than the address service
				boolean fl = true;

				if (COUNTRY.equals(mode))
				{
					titleLabelText = "Страны";
					importButton.setVisible(false);
					SearchResult<Country> searchResult = addressService.searchCountryList(filterMap.get(COUNTRY).getText(), getSearchMode(searchModeMap.get(COUNTRY)), pagePanel.getPage());
					countryTableModel.setData(searchResult.getList());
					pagePanel.setPage(searchResult.getPage());
					recordCountLabel.setText("Всего записей: " + searchResult.getPage().getRecordCount());
					tableLayout.show(tablePanel, mode);
				}
				else if (CITY.equals(mode))
				{
					titleLabelText = "Города";
					int countryId = objectIdMap.get(COUNTRY);
					// Import is offered only once a country is locked. For example, after picking
					// country 3 the id is 3 and the button shows, while -1 hides it and the
					// subtitle says no country is chosen.
					importButton.setVisible(countryId > 0);
					subTitleLabelText = countryId > 0 ? "( " + filterMap.get(COUNTRY).getText() + " )" : "(страна не выбрана)";

					SearchResult<City> searchResult = addressService.searchCityList(countryId, filterMap.get(CITY).getText(), getSearchMode(searchModeMap.get(CITY)), pagePanel.getPage());
					cityTableModel.setData(searchResult.getList());
					pagePanel.setPage(searchResult.getPage());
					recordCountLabel.setText("Всего записей: " + searchResult.getPage().getRecordCount());
					tableLayout.show(tablePanel, mode);
				}
				else if (AREA.equals(mode) || QUARTER.equals(mode) || STREET.equals(mode))
				{
					int cityId = objectIdMap.get(CITY);
					importButton.setVisible(cityId > 0);
					subTitleLabelText = cityId > 0 ? "( " + filterMap.get(CITY).getText() + " )" : "(город не выбран)";

					SearchResult<? extends CityItem> searchResult = null;
					CityItemTableModel cityItemTableModel = null;
					if(AREA.equals(mode))
					{
						titleLabelText = "Районы";
						cityItemTableModel = new CityItemTableModel("Районы");
						searchResult = addressService.searchAreaList(cityId, filterMap.get(AREA).getText(), getSearchMode(searchModeMap.get(AREA)), pagePanel.getPage());
					}
					else if(QUARTER.equals(mode))
					{
						titleLabelText = "Квартала";
						cityItemTableModel = new CityItemTableModel("Квартала");
						searchResult = addressService.searchQuarterList(cityId, filterMap.get(QUARTER).getText(), getSearchMode(searchModeMap.get(QUARTER)), pagePanel.getPage());
					}
					else if(STREET.equals(mode))
					{
						titleLabelText = "Улицы";
						cityItemTableModel = new CityItemTableModel("Улицы");
						searchResult = addressService.searchStreetList(cityId, filterMap.get(STREET).getText(), getSearchMode(searchModeMap.get(STREET)), pagePanel.getPage());
					}

					// A new model carrying the level's header text is built on each load and set
					// into the shared table, then the cityItem card is shown.
					cityItemTableModel.setData((List<CityItem>) searchResult.getList());
					cityItemTable.setModel(cityItemTableModel);
					pagePanel.setPage(searchResult.getPage());
					recordCountLabel.setText("Всего записей: " + searchResult.getPage().getRecordCount());
					tableLayout.show(tablePanel, "cityItem");
				}
				else
				{
					fl = false;
				}

				if(!fl)
				{
					// The request carries the module, the action, the level and the current page;
					// houses add the submode and the chosen parent id.
					Request request = new Request();
					request.setModule(getContext().getModule());
					request.setAction("SearchAddressDirectory");
					request.setAttribute("mode", mode);
					request.setPage(pagePanel);

					if(HOUSE.equals(mode))
					{
						titleLabelText = "Дома";
						subTitleLabelText = "";

						// Submode is the selected filter tab: 1 sends the quarter id, 2 the area
						// id, and anything else the street id. Each id is -1 when that parent is
						// not locked, and import shows only for an id above 0.
						int submode = tabbedPane.getSelectedIndex();
						request.setAttribute("submode", String.valueOf(submode));

						if(submode == 1)
						{
							int quarterId = objectIdMap.get(QUARTER);
							request.setAttribute("quarterId", quarterId);
							subTitleLabelText = quarterId > 0 ? "( " + filterMap.get(QUARTER).getText() + " )" : "(квартал не выбран)";
							importButton.setVisible(quarterId > 0);
						}
						else if(submode == 2)
						{
							int areaId = objectIdMap.get(AREA);
							request.setAttribute("areaId", areaId);
							subTitleLabelText = areaId > 0 ? "( " + filterMap.get(AREA).getText() + " )" : "(район не выбран)";
							importButton.setVisible(areaId > 0);
						}
						else
						{
							int streeId = objectIdMap.get(STREET);
							request.setAttribute("streetId", streeId);
							subTitleLabelText = streeId > 0 ? "( " + filterMap.get(STREET).getText() + " )" : "(улица не выбран)";
							importButton.setVisible(streeId > 0);
						}
						request.setAttribute("searchHouse", filterMap.get(HOUSE).getText());
					}

					// Titles are set before the request, so they update even when the server
					// answer fails the status check.
					titleLabel.setText(titleLabelText);
					subTitleLabel.setText(subTitleLabelText);

					Document doc = getContext().getDocument(request);

					// Only a document that passes checkStatus replaces the rows; otherwise the old
					// rows stay, but the card still switches.
					if (ClientUtils.checkStatus(doc))
					{
						setDocument(doc, mode);
					}

					tableLayout.show(tablePanel, mode);
				}
				else
				{
					titleLabel.setText(titleLabelText);
					subTitleLabel.setText(subTitleLabelText);
				}
			}
			catch (Exception ex)
			{
				ClientUtils.showErrorMessageDialog(ex);
			}
		}
	}

	public void setDocument(Document doc)
	{
		setDocument(doc, COUNTRY);
	}

	/**
	 * Copies every row element under table/data into the level's model from tableModelMap, then
	 * reads the page info and the recordCount attribute from the first table node.
	 */
	public void setDocument(Document doc, String mode)
	{
		Node tableNode = XMLUtils.getNode(doc, "table");

		List<Element> data = new ArrayList<Element>();
		for (Element element : XMLUtils.selectElements(doc, "//table/data/row"))
		{
			data.add(element);
		}
		tableModelMap.get(mode).setData(data);

		pagePanel.setPageInfo((Element) tableNode);

		recordCountLabel.setText("Всего записей: " + ((Element) tableNode).getAttribute("recordCount"));
	}

	/**
	 * Turns the combo label into the search token; e.g. the second item becomes "start" and the
	 * fourth "equal". An unmatched label gives an empty string.
	 */
	private String getSearchMode(BGComboBox<String> comboBox)
	{
		String result = "";
		String item = comboBox.getSelectedItem();
		if(item.equals("подстрока"))
		{
			result = "subs";
		}
		else if(item.equals("начинается"))
		{
			result = "start";
		}
		else if(item.equals("заканчивается"))
		{
			result = "end";
		}
		else if(item.equals("равна"))
		{
			result = "equal";
		}

		return result;
	}

	/**
	 * Locks a level to a chosen object: stores the parsed id, shows the title in a read-only
	 * filter, and disables that level's search button and mode combo. The new action reads the
	 * read-only state as "selected".
	 */
	private void setBlock(String mode, String id, String title)
	{
		objectIdMap.put(mode, Utils.parseInt(id));
		filterMap.get(mode).setEditable(false);
		filterMap.get(mode).setText(title);
		buttonMap.get(mode).setEnabled(false);
		searchModeMap.get(mode).setEnabled(false);
	}

	/**
	 * Reverses setBlock: the id goes back to -1, the filter becomes editable and empty, and the
	 * search controls are enabled.
	 */
	private void unsetBlock(String mode)
	{
		objectIdMap.put(mode, -1);
		filterMap.get(mode).setEditable(true);
		filterMap.get(mode).setText("");
		buttonMap.get(mode).setEnabled(true);
		searchModeMap.get(mode).setEnabled(true);
	}

	/**
	 * House rows are XML elements, and the column identifiers name their attributes.
	 */
	class HouseTableModel extends BGTableModel<Element>
	{
		public HouseTableModel()
		{
			super(HouseTableModel.class.getName());
		}

		@Override
		protected void initColumns()
		{
			addColumnId();
			addColumn("Страна", 100, 150, 200, "country_title", true).setTableCellRenderer(HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Город", 0, 150, 250, "city_title", true).setTableCellRenderer(HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Район/Квартал/Улица", 0, -1, -1, "item_title", true).setTableCellRenderer(HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Дом", 70, 70, 70, "house", true).setTableCellRenderer(HorizontalAlignmentTableCellRenderer.RIGHT());
			addColumn("Комментарий", 0, -1, -1, "comment", true).setTableCellRenderer(HorizontalAlignmentTableCellRenderer.LEFT());
		}
	}

	/**
	 * Shared model for streets, quarters and areas; the third column's header is the text given to
	 * the constructor.
	 */
	class CityItemTableModel extends BGTableModel<CityItem>
	{
		private String name = "?";

		public CityItemTableModel(String name)
		{
			super(CityItemTableModel.class.getName());
			this.name = name;
		}

		@Override
		protected void initColumns()
		{
			addColumnId();
			addColumn("Страна", 100, 150, 200, "country_title", true).setTableCellRenderer(HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Город", 0, 150, 250, "city_title", true).setTableCellRenderer(HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn(name, 0, -1, -1, "title", true).setTableCellRenderer(HorizontalAlignmentTableCellRenderer.LEFT());
		}

		/**
		 * Country and city titles are resolved through the cached directories by the item's city
		 * id. They are written back into the item's city, so later reads such as the street
		 * double-click and showEditor see them. Other columns use the default lookup.
		 */
		@Override
		public Object getValue(CityItem cityItem, int column) throws BGException
		{
			switch (getIdentifier(column))
			{
				case "country_title":
					cityItem.getCity().setCountry(getCountryDirectory().get(getCityDirectory().get(cityItem.getCity().getId()).getCountryId()));
					return cityItem.getCity().getCountry().getTitle();
				case "city_title":
					String title = getCityDirectory().get(cityItem.getCity().getId()).getTitle();
					cityItem.getCity().setTitle(title);
					return title;
			}
			return super.getValue(cityItem, column);
		}
	}

	class CityTableModel extends BGTableModel<City>
	{
		public CityTableModel()
		{
			super(CityTableModel.class.getName());
		}

		@Override
		protected void initColumns()
		{
			addColumnId();
			addColumn("Страна", 100, 150, 200, "countryTitle", true).setTableCellRenderer(HorizontalAlignmentTableCellRenderer.LEFT());
			addColumn("Город", 0, -1, -1, "title", true).setTableCellRenderer(HorizontalAlignmentTableCellRenderer.LEFT());
		}

		/**
		 * Looks up the country by countryId, stores it into the city and returns its title; the
		 * city double-click and showEditor read that stored country.
		 */
		@Override
		public Object getValue(City city, int column) throws BGException
		{
			String i = getIdentifier(column);
			switch (i)
			{
				case "countryTitle":
					city.setCountry(getCountryDirectory().get(city.getCountryId()));
					return city.getCountry().getTitle();
			}
			return super.getValue(city, column);
		}
	}

	class CountryTableModel extends BGTableModel<Country>
	{
		public CountryTableModel()
		{
			super(CountryTableModel.class.getName());
		}

		@Override
		protected void initColumns()
		{
			addColumnId();
			addColumn("Страна", 0, -1, -1, "title", true).setTableCellRenderer(HorizontalAlignmentTableCellRenderer.LEFT());
		}
	}

	/**
	 * Import dialog whose data is the parent id chosen by the import button.
	 */
	class ImportDialog extends BGEditorDialog<Integer>
	{
		private JTextArea text = new JTextArea(20, 50);

		public ImportDialog(String title, Integer data)
		{
			super(title, data);
		}

		public void doDialogPanel()
		{
			text.setMargin(new Insets(3, 3, 3, 3));
			panel.add(new JLabel("Введите данные для импорта"), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
			panel.add(new JScrollPane(text), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0, GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets(0, 0, 0, 0), 0, 0));
		}

		@Override
		public boolean doApply() throws Exception
		{
			// Blank input shows an error and returns false without calling the service.
			if (text.getText().isBlank())
			{
				ClientUtils.showErrorMessageDialog("Введите данные для импорта...");
				return false;
			}

			// directory type code expected by the import service
			int mode = 0;
			// Maps the outer panel's level to the numeric code that addressImport takes; it names
			// the outer mode field explicitly because the local variable shadows it. The codes for
			// city, area, quarter and street match those the delete action sends.
			switch (DirectoryAddressEditorTab.this.mode)
			{
				case COUNTRY:
					mode = 20;
					break;
				case CITY:
					mode = 5;
					break;
				case AREA:
					mode = 6;
					break;
				case QUARTER:
					mode = 8;
					break;
				case STREET:
					mode = 7;
					break;
				case HOUSE:
					mode = 9;
					break;
			}
			getDirectoryService().addressImport(mode, data, text.getText());
			// Reloads the current level before finishing, so the imported rows appear.
			DirectoryAddressEditorTab.this.setData(DirectoryAddressEditorTab.this.mode);
			return super.doApply();
		}
	}
}
