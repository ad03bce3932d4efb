/*
 * Builds a Swing filter panel in which the user picks a street, then a house, and may type a flat
 * and room, producing a FilterEntityAttrAddress. Typing more than two characters in the street
 * editor asks AddressService for up to 20 matching streets and records each street's city id.
 * Choosing a street loads that street's houses through an admin "FilterHouse" request, and typing
 * in the house editor then filters that cached list locally. Editing the street resets both
 * selected ids and editing the house resets the house id, so getFilter yields a filter only once a
 * street and then a house have been chosen.
 */
package ru.seltevo.oss.kernel.entity.client.filter;

import seltevo.billing.module.common.BGComboBox;
import seltevo.billing.module.common.BGComboBoxWithSearch;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.IntTextField;
import seltevo.billing.module.contract.AddressUtil;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.FocusManager;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.text.JTextComponent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.model.Page;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttrType;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrAddress;

public class FilterEntityAttrAddressPanel extends FilterEntityAttrDefaultPanel<FilterEntityAttrAddress>
{
	protected BGComboBox<ComboBoxItem> street;
	protected BGComboBoxWithSearch house;
	protected IntTextField pod_TF;
	protected BGTextField flat_TF;
	protected BGTextField room_TF;

	private JPanel topPanel = null;

	/**
	 * A value of -1 means nothing chosen; streetEntered and houseEntered set real ids, key
	 * handlers reset them to -1, and clearFilter sets 0, so any non-positive value makes getFilter
	 * return null.
	 */
	protected int selectedStreetId = -1;
	protected int selectedHouseId = -1;

	/**
	 * Maps street id to city id for every street that fillStreetList has returned; it is never
	 * cleared, so getFilter can find the city of any street shown earlier.
	 */
	private Map<Integer, Integer> streetCityIds = new HashMap<Integer, Integer>();

	public FilterEntityAttrAddressPanel(Supplier<Map<Integer, List<EntitySpecAttr>> > parameterTypeMap)
	{
		super(EntitySpecAttrType.ADDRESS.getCode(), parameterTypeMap);

		this.street = new BGComboBox<ComboBoxItem>();
		this.house = new BGComboBoxWithSearch(0);
		this.pod_TF = new IntTextField();
		this.flat_TF = new BGTextField();
		this.room_TF = new BGTextField();
	}

	@Override
	protected void jbInit()
	{
		super.jbInit();

		// The editors are cast to text components so that key listeners and caret handling work on
		// the typed text rather than on the combo boxes.
		final JTextComponent editor = (JTextComponent)street.getEditor().getEditorComponent();
		final JTextComponent editorHouse = (JTextComponent)house.getEditor().getEditorComponent();
		
		editor.addKeyListener(new KeyAdapter()
		{
			String previousEnteredText = "";

			public void keyReleased(KeyEvent e)
			{
				// Every key release, Enter included, clears the house, flat, room and both ids
				// before acting, so a house can't stay paired with a street edited afterwards; on
				// Enter, streetEntered then sets the street id again.
				editorHouse.setText("");
				flat_TF.setText("");
				room_TF.setText("");
				selectedHouseId = -1;
				selectedStreetId = -1;
				if (e.getKeyChar() == KeyEvent.VK_ENTER) {
					streetEntered();
					return;
				} else if (e.getKeyChar() == KeyEvent.VK_ESCAPE) {
					editor.setText("");
					street.hidePopup();
					return;
				} else if (e.getKeyCode() == KeyEvent.VK_DOWN || e.getKeyCode() == KeyEvent.VK_UP) {
					return;
				}
				int caretPosition = editor.getCaretPosition();
				String enteredText = editor.getText();
				// Only changed text acts. Typing "Oak" (3 chars) calls fillStreetList("Oak");
				// deleting back to "Oa" replaces the list with a single id-0 item holding "Oa" and
				// hides the popup.
				if (!enteredText.equals(previousEnteredText)) {
					if (enteredText.length() > 2){
						fillStreetList(enteredText);
						street.hidePopup();
						street.showPopup();
						// The caret is put back after the list is rebuilt and the popup reopened,
						// so the user keeps typing where they were.
						editor.setCaretPosition(caretPosition);
					}
					if (enteredText.length() <= 2) {
						initStreetPopup(enteredText);
						street.hidePopup();
					}
				}
				previousEnteredText = enteredText;
			}
		});
		
		street.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{	
				try{
					// Only a positive id commits the street; the id-0 placeholder fails the check,
					// and a failed parse is swallowed by the empty catch.
					int streetId = Integer.valueOf(street.getSelectedId());
					if (streetId>0)
					{
						streetEntered();
					}
				}catch (Exception ex){};
			}
		});

		editorHouse.addKeyListener(new KeyAdapter()
		{
			String previousEnteredText = "";

			public void keyReleased(KeyEvent e)
			{
				// A house key release clears only the house id, flat and room; the chosen street
				// stays.
				selectedHouseId = -1;
				flat_TF.setText("");
				room_TF.setText("");
				if (e.getKeyChar() == KeyEvent.VK_ENTER) {
					houseEntered();
					return;
				} else if (e.getKeyChar() == KeyEvent.VK_ESCAPE) {
					editorHouse.setText("");
					house.hidePopup();
					return;
				} else if (e.getKeyCode() == KeyEvent.VK_DOWN || e.getKeyCode() == KeyEvent.VK_UP) {
					return;
				}
				int caretPosition = editorHouse.getCaretPosition();
				String enteredText = editorHouse.getText();
				if (!enteredText.equals(previousEnteredText)) {
					// Unlike streets, houses are filtered against the cached houses list with no
					// minimum text length.
					fillHouseList(enteredText);
					house.hidePopup();
					house.showPopup();
					editorHouse.setCaretPosition(caretPosition);
				}
				previousEnteredText = enteredText;
			}
		});
		
		house.addActionListener(new ActionListener()
		{
			// Selections made without the mouse button modifier are not committed here; keyboard
			// entry commits the house through the Enter handling of the key listener.
			public void actionPerformed(ActionEvent e)
			{
				// 0x10 - first mouse button modifier
				if ((e.getModifiers() & 0x10L) > 0L) {
					houseEntered();
				}
			}
		});

		house.addPropertyChangeListener(new PropertyChangeListener()
		{
			@Override
			public void propertyChange(final PropertyChangeEvent evt)
			{
				// These property names come from the search combo: "fillText" re-filters,
				// "textEntered" commits, and "resetAllText" clears house-dependent state as the
				// key listener does.
				if (evt.getPropertyName().equals("fillText")) {
					fillHouseList(String.valueOf(evt.getNewValue()));
				} else if (evt.getPropertyName().equals("textEntered")) {
					houseEntered();
				} else if (evt.getPropertyName().equals("resetAllText")) {
					selectedHouseId  = -1;
					flat_TF.setText("");
					room_TF.setText("");
				}
			}
		});
		
		flat_TF.addKeyListener(new KeyAdapter()
		{
			public void keyReleased(KeyEvent e)
			{
				// Changing the flat clears the room, keeping the room tied to the flat it was
				// typed for.
				room_TF.setText("");
				if (e.getKeyChar() == KeyEvent.VK_ENTER) {
					FocusManager.getCurrentManager().focusNextComponent();
					return;
				} 
			}
		});
		
		room_TF.addKeyListener(new KeyAdapter()
		{
			public void keyReleased(KeyEvent e)
			{
				if (e.getKeyChar() == KeyEvent.VK_ENTER) {
					FocusManager.getCurrentManager().focusNextComponent();
					return;
				}
			}
		});

		JButton searchButton = new JButton("Найти");
		searchButton.setName("find");

		searchButton.addKeyListener(new KeyAdapter()
		{
			public void keyPressed(KeyEvent e)
			{
				if (((JButton)e.getComponent()).getName().equals("find")) {
					if (e.getKeyChar() == KeyEvent.VK_ENTER) {
						return;
					}
				}
			}
		});
		
		searchButton.addActionListener(new ActionListener(){
			@Override
			public void actionPerformed(ActionEvent e) {
			}
		});

		JPanel addressParams = new JPanel(new GridBagLayout());
		// Street and house span both columns, while flat and room share rows 5 and 6 in columns 0
		// and 1.
		addressParams.add(new JLabel("Улица:"), new GridBagConstraints(0, 0, 2, 1, 1, 0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(0, 3, 3, 3), 0, 0));
		addressParams.add(street, new GridBagConstraints(0, 1, 2, 1, 1, 0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(0, 3, 3, 3), 0, 0));
		addressParams.add(new JLabel("Дом [дробь]:"), new GridBagConstraints(0, 3, 2, 1, 1, 0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(0, 3, 3, 3), 0, 0));
		addressParams.add(house, new GridBagConstraints(0, 4, 2, 1, 1, 0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(0, 3, 3, 3), 0, 0));
		addressParams.add(new JLabel("Квартира:"), new GridBagConstraints(0, 5, 1, 1, 0, 0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(0, 3, 3, 3), 0, 0));
		addressParams.add(flat_TF, new GridBagConstraints(0, 6, 1, 1, 1, 0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(0, 3, 3, 3), 0, 0));
		addressParams.add(new JLabel("ком."), new GridBagConstraints(1, 5, 1, 1, 0, 0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 3), 0, 0));
		addressParams.add(room_TF, new GridBagConstraints(1, 6, 1, 1, 1, 0, GridBagConstraints.NORTH,
				GridBagConstraints.HORIZONTAL, new Insets(0, 0, 3, 3), 0, 0));

		street.setEditable(true);
		house.setEditable(true);
		
		topPanel = new JPanel(new GridBagLayout());
		topPanel.setBorder(new BGTitleBorder(" Условие "));
		topPanel.add(addressParams, new GridBagConstraints(0, 0, 1, 1, 1, 1, GridBagConstraints.NORTH,
				GridBagConstraints.BOTH, new Insets(0, 0, 0, 0), 0, 0));

		// paramsList is created by the superclass jbInit, which must therefore run first; with
		// weighty 1 it takes all spare vertical space below the condition panel.
		BGSwingUtilites.wrapBorder(paramsList, " Параметры ");

		setLayout(new GridBagLayout());
		add(topPanel, new GridBagConstraints(0, 0, 1, 1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
		add(paramsList, new GridBagConstraints(0, 1, 1, 1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH,
				new Insets(0, 0, 0, 0), 0, 0));
	}

	/**
	 * Leaves only an id-0 item carrying the typed text, which the street action listener never
	 * accepts as a street.
	 */
	private void initStreetPopup(String streetTitle)
	{
		street.removeAllItems();
		street.addItem(new ComboBoxItem(0, streetTitle));
	}

	private void fillStreetList(String streetTitle)
	{
		try {
			String searchCity;
			String searchStreet;
			
			// Splits the "Title (City)" form the results are shown in, so searching a shown item's
			// text works again. Example: "Oak (Riverside)" gives street "Oak " and city
			// "Riverside"; without '(' the city is null.
			int idx = streetTitle.indexOf('(');
			if (idx >= 0)
			{
				searchCity = streetTitle.substring(idx + 1).replace(")", "");
				searchStreet = streetTitle.substring(0, idx);
				
			} else
			{
				searchStreet = streetTitle;
				searchCity = null;
			}

			AddressService addressService = getContext().getWebService(AddressService.class, 0);
			// Any further '(' in the street part becomes a space, and only the first page of 20
			// results is requested.
			List<Street> streetList = addressService.streetSearch(0, searchStreet.replaceAll("\\("," "), searchCity, new Page(1, 20));

			// The typed text is put back as item 0 before the results are added, so the editor
			// keeps what the user typed.
			initStreetPopup(streetTitle);
			for (Street street : streetList)
			{
				streetCityIds.put(street.getId(), street.getCity().getId());
				this.street.addItem(new ComboBoxItem(street.getId(),
						street.getTitle() + " (" + street.getCity().getTitle() + ")"));
			}
		} catch (BGException e)
		{
			// On a BGException an error dialog is shown and the street list is left as it was.
			ClientUtils.showErrorMessageDialog(e);
		}
	}
	
	private void fillHouseList(String houseTitle)
	{
		// Without loaded houses the list holds just the typed text as id 0. Otherwise it keeps
		// houses whose title contains the text (case-sensitive), selects an exact case-insensitive
		// match, or else puts the text first as id 0. Example: "1" with houses "1", "12", "3"
		// lists "1" and "12" and selects "1".
		house.removeAllItems();
		if (houses != null){
			ComboBoxItem selected = null;
			for (Element s : houses){
				String houseItemTitle = XMLUtils.getAttribute(s, "house");
				if (houseTitle != null && houseItemTitle != null) {
					if (houseItemTitle.contains(houseTitle)){
						ComboBoxItem comboBoxItem = new ComboBoxItem(Integer.valueOf(XMLUtils.getAttribute(s, "id")), houseItemTitle);
						house.addItem(comboBoxItem);
						if (houseItemTitle.equalsIgnoreCase(houseTitle)){
							selected = comboBoxItem;
						}
					}
				}
			}
			if (selected != null){
				house.setSelectedItem(selected);
			} else {
				house.insertItemAt(new ComboBoxItem(0, houseTitle),0);
				house.setSelectedIndex(0);
			}
		} else {
			house.addItem(new ComboBoxItem(0, houseTitle));
			house.setSelectedIndex(0);
		}
	}

	private void streetEntered()
	{
		// An empty id means nothing is selected; the id-0 placeholder parses to 0, which
		// fillListByHouses ignores, leaving any earlier house list in place.
		if (!street.getSelectedId().equals("")) {
			selectedStreetId = Integer.valueOf(street.getSelectedId());
			FocusManager.getCurrentManager().focusNextComponent();
			fillListByHouses(selectedStreetId);
		}
	}

	private void houseEntered()
	{
		// The id-0 placeholder is accepted here too but gives 0, which getFilter rejects.
		if (!house.getSelectedId().equals("")) {
			selectedHouseId = Integer.valueOf(house.getSelectedId());
			FocusManager.getCurrentManager().focusNextComponent();
		}
	}
	
	/**
	 * House elements of the last chosen street, written by fillListByHouses and read by
	 * fillHouseList; null until a street with a positive id is chosen.
	 */
	Iterable<Element> houses = null;
	
	private void fillListByHouses(int streetId)
	{
		if (streetId > 0)
		{
			Request request = new Request();
			request.setModule("admin");
			request.setAction("FilterHouse");
			request.setAttribute("street", streetId);
			Document doc = getContext().getDocument(request);
			// Each selected item element must carry the "house" and "id" attributes that
			// fillHouseList reads.
			houses = XMLUtils.selectElements(doc, "data/list/item");
		}
	}

	@Override
	public FilterEntityAttrAddress getFilter()
	{
		// Returns null unless both street and house ids are positive. cityId comes from the
		// city of the selected street, with 0 as the default. The house number and its fraction are both
		// split out of the house title by AddressUtil.
		if (selectedStreetId>0 && selectedHouseId>0){
			int cityId = streetCityIds.getOrDefault(selectedStreetId, 0);
			return new FilterEntityAttrAddress(paramsList.getSelectedIds(), cityId, selectedStreetId,
					AddressUtil.getHouse(house.getSelectedItem().toString()), AddressUtil.getHouseFrac(house.getSelectedItem().toString()),
					pod_TF.getValue(), flat_TF.getText(), room_TF.getText());
		} else
			return null;
	}

	/**
	 * Очистка условий фильтра.
	 */
	@Override
	public void clearFilter()
	{
		BGSwingUtilites.clearFields(street, house, pod_TF, flat_TF, room_TF);
		// Ids are set to 0, not -1; both are non-positive, so getFilter returns null until a new
		// choice is made. The houses cache and city map are kept.
		selectedStreetId = 0;
		selectedHouseId = 0;
	}
}
