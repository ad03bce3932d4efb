/*
 * Modal picker that resolves a street and house number to a house id and writes that id into the
 * edited House on apply. A searchable street combo box and a house text field drive one results
 * table, which is rebuilt in one of two layouts. When the typed street has no positive id it shows
 * a street list (city, street, ID); for a chosen street it shows a house list (house, ID). Which
 * layout is showing is known only from the column count, and both doApply and the double-click
 * handler rely on it. Street suggestions, street searches and house lists each come from a
 * separate admin request parsed as XML.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGComboBoxWithSearch;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.common.table.BGTableColumn;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.text.JTextComponent;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.common.table.renderer.DecimalTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;

public class AddressHouseSearchDialog
        extends BGEditorDialog<House>
{
    private ClientContext context;
    /**
     * Its fillText and textEntered property events are handled in getFilterPanel. streetEntered
     * treats a selection whose id does not parse to a positive number as free text to search
     * streets by.
     */
    private BGComboBoxWithSearch street = new BGComboBoxWithSearch(2);
    private BGTextField house = new BGTextField(5);
    
    /**
     * Both layouts share this table. Its columns are removed and re-added on each fill, and its
     * column count marks which layout is shown.
     */
    private BGTable searchTable = new BGTable();

    public AddressHouseSearchDialog(String title, House data, ClientContext context) {
        super(title, data);
        this.context = context;
    }

    /**
     * Places the filter row above the results table, then runs a search at once, so a street
     * already selected in the combo box shows its houses when the dialog opens.
     */
    public void doDialogPanel()
    {
        panel.add(getFilterPanel(),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1,
                1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 0, 0, 0), 0, 0));
        
        panel.add(getTablePanel(),
                new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1,
                1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new java.awt.Insets(5, 0, 0, 0), 0, 0));   

        streetEntered();
    }
    
    @Override
    public JDialog getDialog()
    {
        JDialog dialog = super.getDialog();
        
        // Clears the option pane's initial value, so no option button is set as the initial one.
        optionPane.setInitialValue(null);
        
        return dialog;
    }

    /**
     * Accepts only a row from the house layout. In the street layout, or with no row selected, it
     * shows an error and returns false. Otherwise the chosen row's houseId column is parsed into
     * data's id.
     */
    @Override
    public boolean doApply()
            throws Exception
    {
        if (tableInStreetsMode(searchTable)) {            
            ClientUtils.showErrorMessageDialog("Не выбран дом");
            return false;
        }
        
        int rowId = searchTable.getSelectedRow();

        if (rowId < 0) {
            ClientUtils.showErrorMessageDialog("Не выбран дом");
            return false;
        }
        
        data.setId(Utils.parseInt(searchTable.getColumnValueString(rowId, "houseId")));

        return true;
    }

    private JPanel getFilterPanel()
    {
        // Searches only for action events whose modifiers have the 0x10 bit set; other action
        // events from the combo box are ignored.
        street.addActionListener(e -> {
            if ((e.getModifiers() & 0x10) > 0) {
                streetEntered();
            }
        });

        // fillText refreshes the drop-down suggestions from the typed text, while textEntered runs
        // the same search as the button.
        street.addPropertyChangeListener(evt -> {
            if (evt.getPropertyName().equals("fillText")) {
                fillStreetList(String.valueOf(evt.getNewValue()));
            } else if (evt.getPropertyName().equals("textEntered")) {
                streetEntered();
            }               
                
        });

        street.setEditable(true);
        
        house.setHorizontalAlignment(BGTextField.CENTER);
        
        // Enter in the house field lists houses only when the combo box holds a street with a
        // positive id; otherwise the key does nothing.
        house.addKeyListener(new KeyAdapter()
        {           
            @Override
            public void keyTyped(KeyEvent e)
            {
                if (e.getKeyChar() == KeyEvent.VK_ENTER) {
                    int selectedStreetId = Utils.parseInt(street.getSelectedId());
                    if (selectedStreetId > 0) {
                        fillListByHouses(selectedStreetId, house.getText());
                    }
                }
            }
        });
        
        JButton searchButton = new JButton("Найти");
        searchButton.addActionListener(e -> {
            streetEntered();
        });

        JPanel panel = new JPanel(new GridBagLayout());

        panel.add(new JLabel("Улица:"),
                new GridBagConstraints(0, 0, 1,
                1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 10, 0, 5), 0, 0));
        panel.add(street,
                new GridBagConstraints(0, 1, 1,
                1, 1, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new java.awt.Insets(2, 5, 5, 5), 0, 0));

        panel.add(new JLabel("Дом [дробь]:"),
                new GridBagConstraints(1, 0, 1,
                1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new java.awt.Insets(0, 10, 0, 5), 0, 0));
        panel.add(house,
                new GridBagConstraints(1, 1, 1,
                1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new java.awt.Insets(2, 5, 0, 5), 0, 0));
        
        panel.add(searchButton,
                new GridBagConstraints(2, 1, 1,
                1, 0, 0, GridBagConstraints.NORTH, GridBagConstraints.HORIZONTAL, new java.awt.Insets(2, 5, 5, 5), 0, 0));

        return panel;
    }

    private JPanel getTablePanel()
    {
        // A double-click on a street row switches to that street's houses, filtered by the current
        // house text. On a house row it clicks the first option button, which applies the dialog.
        // Rows whose ID does not parse to a positive number are ignored.
        searchTable.addMouseListener(new MouseAdapter()
        {
            @Override
            public void mouseClicked(MouseEvent mouseEvent)
            {
                if (mouseEvent.getClickCount() == 2) {
                    BGTable table = (BGTable) mouseEvent.getSource();
                    int row = table.getSelectedRow();

                    int rowId = row < 0 ? 0 : Utils.parseInt((tableInStreetsMode(table)) ? table.getColumnValueString(row, "streetId") : table.getColumnValueString(row, "houseId"));
                    
                    if (rowId > 0) {
                        if (tableInStreetsMode(table)) {
                            fillListByHouses(rowId, house.getText());
                        } else {
                            ((JButton) (optionPane.getOptions())[0]).doClick();
                        }
                    }
                }
            }
        });

        JPanel panel = new JPanel(new GridBagLayout());

        panel.add(new JLabel("Найденные записи:"),
                new GridBagConstraints(1, 0, 1,
                1, 1, 0, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new java.awt.Insets(0, 5, 0, 0), 0, 0));

        
        panel.add(BGSwingUtilites.wrapScrollPane(searchTable, 1000, 300),
                new GridBagConstraints(1, 1, 1,
                1, 1, 1, GridBagConstraints.CENTER, GridBagConstraints.BOTH, new java.awt.Insets(0, 0, 0, 0), 0, 0));
  
        return panel;
    }

    /**
     * Очистить результат поиска
      */
    protected void clearHouseSearchPanel() {
        // Only the rows go; the columns, and so the layout tableInStreetsMode reports, stay as
        // they were.
        searchTable.removeRows();
        ((JTextComponent)street.getEditor().getEditorComponent()).setText("");
        house.setText("");
    }
    
    /**
     * Asks for the first page of at most 25 streets matching the typed text, splitting a bracketed
     * part off as the city. For example, Main (Springfield) sends stname Main and city_title
     * Springfield; Main (Spr with no closing bracket sends city_title Spr; Main ( with nothing
     * after the bracket sends no city.
     */
    private void fillStreetList(String streetTitle) {
        //поиск выпадающего списка
        Request request = new Request();
        request.setModule("admin");
        request.setAction("GetAddressStreet");
        request.setPageIndex(1);
        request.setPageSize(25);
        //если после названия улицы нет скобки с городом, берём всю строку как название улицы
        int pos = streetTitle.indexOf('(');
        if (pos < 0) {
            request.setAttribute("stname", streetTitle.trim());
        } else {
            request.setAttribute("stname", streetTitle.substring(0, pos).trim());
            if (pos < streetTitle.length() - 1) {
                int end = streetTitle.lastIndexOf(')');
                request.setAttribute("city_title", streetTitle.substring(pos + 1, end > pos ? end : streetTitle.length()).trim());
            }
        }
        Document doc = TransferManager.getDocument(request);
        Iterable<Element> streets = XMLUtils.selectElements(doc, "data/table/data/row");

        // The popup is reset to the typed text before items are added. Each row then becomes an
        // item labelled name (city), the same shape the parsing above splits apart.
        street.initPopup(streetTitle);
        
        for (Element s : streets) {
            // Integer.valueOf throws if a row's f0 is not a number, which ends the loop.
            Integer streetId = Integer.valueOf(XMLUtils.getAttribute(s,"f0"));   
            String streetName = XMLUtils.getAttribute(s,"f1") + " (" + XMLUtils.getAttribute(s,"f2") + ")";
            street.addItem(new ComboBoxItem(streetId, streetName));
        }
    }

    /**
     * Rebuilds the table in the three-column street layout and fills it from
     * GetStreetsBySubstring. For a blank substring only the rows are cleared, and the previous
     * columns remain.
     */
    private void fillListByStreets(String streetSubstring) {
        searchTable.removeRows();
        if (Utils.notBlankString(streetSubstring)) {        
            searchTable.removeColumns();
        
            BGTableColumn column = null; 
           
            column = BGTableColumn.getInstance("cityTitle", "Город", new int[]{150, 150, 800}, false, "");
            column.setEditable(false);
            column.setCellRenderer(HorizontalAlignmentTableCellRenderer.LEFT());
            searchTable.addColumn(column);         
 
            column = BGTableColumn.getInstance("streetTitle", "Улица", new int[]{150, 150, 1000}, false, "");
            column.setEditable(false);
            column.setCellRenderer(HorizontalAlignmentTableCellRenderer.LEFT());
            searchTable.addColumn(column);    
                    
            searchTable.setAutoResizeMode(JTable.AUTO_RESIZE_NEXT_COLUMN);               

            column = BGTableColumn.getInstance("streetId", "ID", new int[]{80, 80, 80}, false, "");
            column.setEditable(false);
            column.setCellRenderer(DecimalTableCellRenderer.INTEGER());
            searchTable.addColumn(column);  

            Request request = new Request();
            request.setModule("admin");
            request.setAction("GetStreetsBySubstring");
            request.setAttribute("streetSubstring", streetSubstring);

            Document doc = TransferManager.getDocument(request);                
            
            for (Element streetEl : XMLUtils.selectElements(doc, "data/streetList/street")) {  
                Vector<String> row = new Vector<>();
                row.add(streetEl.getAttribute("cityTitle"));
                row.add(streetEl.getAttribute("streetTitle"));
                row.add(streetEl.getAttribute("streetId"));
                searchTable.addRow(row);
            }
        }
    }
    
    /**
     * For a street id above zero, rebuilds the table in the two-column house layout; for zero or
     * less it only clears the rows. The request filters by street and house text, and the reply is
     * filtered again here by substring.
     */
    private void fillListByHouses(int streetId, String houseNum) {
        searchTable.removeRows();   
        if (streetId > 0) {
            Request request = new Request();
            request.setModule("admin");
            request.setAction("FilterHouse");
            request.setAttribute("street", streetId);
            request.setAttribute("house_frac", houseNum);

            Document doc = TransferManager.getDocument(request);
            Iterable<Element> houses = XMLUtils.selectElements(doc, "data/list/item");

            searchTable.removeColumns();

            BGTableColumn column = null;

            column = BGTableColumn.getInstance("house", "Дом", new int[]{-1, -1, -1}, false, "");
            column.setEditable(false);
            column.setCellRenderer(HorizontalAlignmentTableCellRenderer.LEFT());
            searchTable.addColumn(column);            

            searchTable.setAutoResizeMode(JTable.AUTO_RESIZE_LAST_COLUMN);

            column = BGTableColumn.getInstance("houseId", "ID", new int[]{80, 80, 80}, false, "");
            column.setEditable(false);
            column.setCellRenderer(DecimalTableCellRenderer.INTEGER());
            searchTable.addColumn(column);

            for (Element houseItem : houses) {
                //проверка на совпадение по итоговому адресу
                String addressHouse = houseItem.getAttribute("house");
                // When the item has no house attribute, the part of the title after the first
                // comma is used. For example, a title Main, 12/1 gives " 12/1" with its leading
                // space. With no comma in the title the value stays empty.
                if (addressHouse.isEmpty()) {
                    String address = houseItem.getAttribute("title");
                    int pos = address.indexOf(",");
                    if (pos > -1 && pos < address.length()) {
                        addressHouse = address.substring(pos + 1);
                    }
                }
                // A non-empty house text keeps an item when it appears anywhere in that value, so
                // 12 keeps 12, 112 and 12/1. An empty text keeps every item, and an item with an
                // empty value is dropped whenever text was typed.
                if (!houseNum.equals("") && addressHouse.indexOf(houseNum) <= -1) {
                    continue;
                }
                // Rows are keyed by column name. The full title, not the extracted number, is what
                // the house column shows.
                Map<String, String> row = new HashMap<>();
                row.put("house", houseItem.getAttribute("title"));
                row.put("houseId", houseItem.getAttribute("id"));
                searchTable.addRow(row);
            } 
        }   
    }

    /**
     * Does nothing when the combo box has no selected item. A positive selected id lists that
     * street's houses; any other selection is searched as street text through its toString.
     */
    private void streetEntered() {
        Object selectedItem = street.getSelectedItem();

        if (selectedItem != null) {
            int selectedStreetId = Utils.parseInt(street.getSelectedId());
            
            if (selectedStreetId > 0) {
                fillListByHouses(selectedStreetId, house.getText());
            } else {
                fillListByStreets(selectedItem.toString());
            }
        }        
    }    

    /**
     Проверка, является ли выбранная таблица таблицей выбора улицы
     @return true, если таблица в режиме выбора улиц
   */
    private boolean tableInStreetsMode(BGTable table)
    {
         // TODO должно быть в дату хранить информацию, по какому
         // обработчику выполнялась генерация таблицы?
        if (table.getColumnCount() == 3) {
            // Three columns means the street layout built by fillListByStreets. The house layout
            // has two columns and a table not yet filled has none; both count as house layout
            // here.
            return true;
        }
        return false;
    } 
}
