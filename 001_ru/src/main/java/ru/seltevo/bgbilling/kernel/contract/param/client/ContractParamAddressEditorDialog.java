/*
 * Edits one address parameter for a contract, a contract object or a contract parameter that is
 * still being created. The dialog offers two tabs: an address built from a directory house plus
 * flat details, or free text. The kind in data.entityType decides how doDialogPanel loads the
 * value and how doApply saves or deletes it. The shared attrAddress object carries the value
 * through loading, field edits and saving. Document listeners on the flat fields re-query the
 * server for formatted address variants whenever a house is selected. The needUpdateFormatTable
 * flag switches these listeners off while fields are filled programmatically.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGTabbedPane;
import seltevo.billing.module.common.BGTextArea;
import seltevo.billing.module.common.IntTextField;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.contract.AddressUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FocusTraversalPolicy;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.bushe.swing.event.EventBus;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGButton;
import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.client.common.table.renderer.RadioTableCellRenderer;
import ru.seltevo.bgbilling.client.event.UpdateContractTreeEvent;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectParameterService;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.client.BGSwingUtilites;
import ru.seltevo.common.client.BGTitleLabel;
import ru.seltevo.common.client.table.BGTableModel;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityType;

public class ContractParamAddressEditorDialog
    extends BGEditorDialog<ContractParamEditorData>
{
    /**
     * Value being edited. A house id above 0 means a directory house, 0 means the free-text
     * address held in the title, and -1 means no address (the default and the delete marker).
     */
    private EntityAttrAddress attrAddress;
    /**
     * Opens the new-house dialog with an empty House; it is enabled only from the create flag read
     * in setDocument.
     */
    private BGButton newHouseButton = new BGButton("+");
    /**
     * Tab index 0 is the directory address and index 1 is the free-text address; doApply and
     * doDialogPanel rely on this order.
     */
    private JTabbedPane directoryOrCustomPanel = new JTabbedPane();

    private JCheckBox addressNone = new JCheckBox("удалить адресный параметр");
    private BGTextField flat = new BGTextField();
    private BGTextField room = new BGTextField();
    private IntTextField pod = new IntTextField();
    private IntTextField floor = new IntTextField();
    private BGTextArea addressCustom = new BGTextArea(10, 70);
    private BGTextArea addressComment = new BGTextArea(2, 70);
    private JButton houseButton = new JButton();
    /**
     * Built in getTabPanel, so it exists only after doDialogPanel has laid out the panels;
     * setDocument and setSelectedHouse write into it.
     */
    private BGTable additionalInfoTable;

    private AddressFormatTableModel addressFormatTableModel = new AddressFormatTableModel();
    private BGUTable addressFormatTable = new BGUTable(addressFormatTableModel);

    /**
     * Range strings taken from house extra parameters with ids entranceRange and floorRange;
     * onFlatChanged passes them to AddressUtil to derive the entrance and floor from the flat
     * number.
     */
    private String entranceRange = null;
    private String floorRange = null;

    /**
     * When false, edits to the flat, room, entrance and floor fields do not schedule a
     * format-table reload; doDialogPanel clears it while it fills those fields.
     */
    private boolean needUpdateFormatTable = true;
    private boolean canCreateHouse = false;

    /**
     * Gates whether setDocument copies the free-text address attribute into the title; nothing in
     * this class reassigns it.
     */
    private boolean addressCustomFlag = true;

    public ContractParamAddressEditorDialog( String title, ContractParamEditorData data )
    {
        super( title, data );
    }

    public void doDialogPanel()
    {
        // Directory tab content stacks the house selector, the flat details and the format/info
        // tabs. Building these first matters: the loading step below writes into the tables
        // created here.
        final JPanel directoryPanel = new JPanel( new GridBagLayout() );
            //Дом
            directoryPanel.add(getHousePanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(5, 0, 0, 0), 0, 0));
            //Квартира
            directoryPanel.add(getFlatPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));
            //TabPanel
            directoryPanel.add(getTabPanel(), new GridBagConstraints(0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets(0, 0, 0, 0), 0, 0));

        final JPanel customPanel = new JPanel( new GridBagLayout() );
            //Основной адрес
            customPanel.add( BGSwingUtilites.wrapScrollPane( addressCustom, 100, 300 ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 1.0
                , GridBagConstraints.WEST, GridBagConstraints.BOTH, new Insets( 5, 5, 5, 5 ), 0, 0 ) );

        directoryOrCustomPanel.add(directoryPanel, "адрес из справочника");
        directoryOrCustomPanel.add(customPanel, "пользовательское значение адреса");

        // Keyboard traversal cycles only through the components listed in getFocus, with the panel
        // as its own focus cycle root.
        panel.setFocusTraversalPolicy(getFocus());
        panel.setFocusCycleRoot(true);

            //Заголовок
            panel.add( new BGTitleLabel( data.parameterTitle ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 0, 5, 0, 5 ), 0, 0 ) );
            //Вкладки
            panel.add( directoryOrCustomPanel, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 0 ), 0, 0 ) );
            //Комментарий
            panel.add( new JLabel( "Комментарий" ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.NONE, new Insets( 5, 5, 0, 0 ), 0, 0 ) );
            panel.add( new JScrollPane( addressComment ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 2, 0, 0, 0 ), 0, 0 ) );
            //Удалить адресный параметр
            panel.add( addressNone, new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 1.0, 0.0
                , GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL, new Insets( 10, 0, 0, 0 ), 0, 0 ) );

        // The current value is loaded by entity type: a web-service call for contracts, an XML
        // request parsed by setDocument for objects, or the value already held in data for a new
        // parameter.
        switch( data.entityType )
        {
            case CONTRACT_PARAMETER:
                try
                {
                    // On failure the error is shown and attrAddress stays null, so the default
                    // below takes over and the dialog still opens.
                    attrAddress = (EntityAttrAddress) data.clientContext.getWebService( ContractService.class, 0 ).contractParameterGet( data.contractId, data.parameterId );
                }
                catch(Exception ex)
                {
                    ClientUtils.showErrorMessageDialog( ex );
                }
                break;
            case OBJECT_PARAMETER:
                // Starts from an empty address for this object and parameter; setDocument then
                // overwrites its fields from the response.
                attrAddress = new EntityAttrAddress(data.objectId, data.parameterId);
                Request request = new Request();
                request.setModule( "contract.object" );
                request.setAction( "AddressParamValueGet" );
                request.setAttribute( "object", data.objectId );
                request.setAttribute( "param", data.parameterId );
                setDocument( TransferManager.getDocument( request ) );
                break;
            case NEW_CONTRACT_PARAMETER:
                // For a parameter not yet saved, the value carried in data is edited directly; it
                // may be null on first use.
                attrAddress = (EntityAttrAddress) data.getValue();
                break;
        }

        // With no stored value, house id -1 marks "no address". The directory tab then opens with
        // the placeholder house text.
        if(attrAddress == null)
            attrAddress = EntityAttrAddress.builder(data.contractId, data.parameterId).setHouseId(-1).build();

        // Инициализация составных адресных компонентов UI
        if(attrAddress.getHouseId() > 0)
            setSelectedHouse(attrAddress.getHouseId());
        else
            houseButton.setText(attrAddress.getHouseId() > 0 ? "<html><div style=\"text-align: center;\">"+attrAddress.getTitle()+"</div></html>" : "не выбран");

        // Setting text below fires the document listeners. With the flag off they do not queue
        // format reloads for each field, and the table is refreshed once at the end instead.
        needUpdateFormatTable = false;

        flat.setText(attrAddress.getFlat());
        room.setText(attrAddress.getRoom());
        // Negative floor or entrance values are shown as empty fields rather than as -1.
        floor.setText(attrAddress.getFloor() < 0 ? "" : String.valueOf(attrAddress.getFloor()));
        pod.setText(attrAddress.getPod() < 0 ? "" : String.valueOf(attrAddress.getPod()));
        addressComment.setText(attrAddress.getComment());

        needUpdateFormatTable = true;

        // Only house id 0 opens the free-text tab. For example, -1 opens tab 0 with an empty
        // custom text area, and 0 opens tab 1 with the stored title in it.
        directoryOrCustomPanel.setSelectedIndex(attrAddress.getHouseId() == 0 ? 1 : 0);
        addressCustom.setText(attrAddress.getHouseId() == 0 ? attrAddress.getTitle() : "");

        try
        {
            // For a house id of 0 or below this just installs an empty list, clearing the format
            // table.
            setAddressFormatTableData(attrAddress);
        }
        catch(Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }
    }

    @Override
    public boolean doApply()
        throws Exception
    {
        // The delete checkbox takes priority over whichever tab is selected.
        if(addressNone.isSelected())
        {
            deleteAddress();
            return true;
        }

        int tabIndex = directoryOrCustomPanel.getSelectedIndex();

        // A directory address is validated first. Validation copies flat, room, entrance and floor
        // into attrAddress, which updateAddress then sends; on a validation error nothing is saved
        // and false is returned.
        if(tabIndex == 0) // Адрес
        {
            if(!checkAddresParameter())
                return false;

            updateAddress();
        }
        else if(tabIndex == 1) // Произвольный адрес
            updateAddressCustom();

        return true;
    }

    private BGTabbedPane getTabPanel()
    {
        addressFormatTable.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
        // A single click makes the clicked row the only one whose select flag is true,
        // radio-button style. updateAddress later reads this flag to pick the title and format
        // key.
        addressFormatTable.addMouseListener( new MouseAdapter() {
            @Override
            public void mouseClicked( MouseEvent mouseEvent ) {
                if (mouseEvent.getClickCount() == 1) {
                    AddressFormatRow row = addressFormatTableModel.getSelectedRow();
                    if (row != null) {
                        addressFormatTableModel.getRows().forEach((formatRow) -> formatRow.setSelect(false));
                        row.setSelect(true);
                        addressFormatTable.updateUI();
                        addressFormatTable.repaint();
                    }
                }
            }
        });

        // Two-column name/value table filled by setAdditionalInfo from the house lookup or the XML
        // response.
        additionalInfoTable = new BGTable();
        additionalInfoTable.addColumn("paramName", "Параметр", new int[] { 100, 150, 200 }, false);
        additionalInfoTable.setAutoResizeMode(BGTable.AUTO_RESIZE_NEXT_COLUMN);
        additionalInfoTable.addColumn("paramValue", "Значение", new int[] { -1, -1, -1 }, false);

        JPanel infoPanel = new JPanel(new BorderLayout());
        infoPanel.add(new JScrollPane(additionalInfoTable), BorderLayout.CENTER);

        BGTabbedPane additionalHouseInfoPanel = new BGTabbedPane();
        additionalHouseInfoPanel.add(new JScrollPane(addressFormatTable), "Формат адреса");
        additionalHouseInfoPanel.add(infoPanel, "Дополнительная информация");

        BGSwingUtilites.setDimension( additionalHouseInfoPanel, 500, 150 );

        return additionalHouseInfoPanel;
    }

    private JPanel getFlatPanel()
    {
        room.setHorizontalAlignment( JTextField.CENTER );
        // Each of the four flat fields gets its own listener, so typing in any of them reloads the
        // format variants while a house is selected.
        room.getDocument().addDocumentListener( new AddressDocumentListener() );

        floor.setColumns( 3 );
        floor.getDocument().addDocumentListener( new AddressDocumentListener() );

        pod.setColumns( 3 );
        pod.getDocument().addDocumentListener( new AddressDocumentListener() );

        flat.setColumns( 10 );
        flat.setHorizontalAlignment( JTextField.CENTER );
        flat.setMinimumSize(new Dimension(80, 10));
        flat.getDocument().addDocumentListener( new AddressDocumentListener() );
        // Leaving the flat field tries to derive the entrance and floor. Setting their text fires
        // their document listeners, which queue further format reloads.
        flat.addFocusListener( new FocusAdapter() {
            @Override
            public void focusLost( FocusEvent e )
            {
                onFlatChanged();
            }
        } );

        final JPanel panel = new JPanel( new GridBagLayout() );
        panel.setBorder( new BGTitleBorder( " Квартира " ) );
            //№ квартиры
            panel.add( new JLabel( "Номер: " ), new GridBagConstraints( 0, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
            panel.add( flat, new GridBagConstraints( 0, 1, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
            //Комната
            panel.add( new JLabel( "Комната: " ), new GridBagConstraints( 1, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
            panel.add( room, new GridBagConstraints( 1, 1, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
            //Подъезд
            panel.add( new JLabel( "Подъезд: " ), new GridBagConstraints( 2, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
            panel.add( pod, new GridBagConstraints( 2, 1, 1, 1, 1.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
            //Этаж
            panel.add( new JLabel( "Этаж: " ), new GridBagConstraints( 3, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
            panel.add( floor, new GridBagConstraints( 3, 1, 1, 1, 1.0, 0.0
                    , GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

        return panel;
    }

    private JPanel getHousePanel()
    {
        newHouseButton.setToolTipText( "Добавить новый дом..." );
        newHouseButton.addActionListener( e -> {
            AddressHouseAddNewDialog dialog = new AddressHouseAddNewDialog("Добавить новый дом", new House(), data.clientContext);
            dialog.getDialog().setVisible(true);
        } );
        Dimension dimension = new Dimension(400, 60);
        houseButton.setMinimumSize(dimension);
        houseButton.setPreferredSize(dimension);
        houseButton.requestFocusInWindow();
        // The search dialog fills the House passed in. Its id is read right after setVisible
        // returns, and an id of 0 or below leaves the current house unchanged.
        houseButton.addActionListener( e -> {
            House house = new House();

            AddressHouseSearchDialog dialog = new AddressHouseSearchDialog( "Выбор дома из справочника", house, data.clientContext);
            dialog.getDialog().setVisible( true );

            if(house.getId() > 0)
                setSelectedHouse(house.getId());
        } );
        houseButton.setBackground( UIManager.getColor("TextField.background") );

        final JPanel panel = new JPanel( new GridBagLayout() );
        panel.setBorder( new BGTitleBorder( " Дом " ) );
            //Адрес дом+street
            panel.add( houseButton, new GridBagConstraints( GridBagConstraints.RELATIVE, 0, 1, 2, 1.0, 0.0,
                 GridBagConstraints.CENTER, GridBagConstraints.BOTH, new Insets( 0, 5, 5, 5 ), 0, 0 ) );
            panel.add(newHouseButton, new GridBagConstraints(1, 0, 1, 1, 0.0, 0.0
                , GridBagConstraints.NORTH, GridBagConstraints.NONE, new Insets( 0, 5, 5, 5 ), 0, 0 ) );

        return panel;
    }

    /**
     * Saves a directory address and returns whether the server update ran. For contracts it first
     * asks the server whether other contracts use the same address and lets the user cancel. For a
     * new parameter it only hands attrAddress back through data.value.
     */
    private boolean updateAddress()
        throws BGException
    {
        boolean result = true;

        switch(data.entityType)
        {
            case CONTRACT_PARAMETER:
                Request request = new Request();
                    request.setModule( "contract" );
                    request.setAction( "CheckAddressInfo" );
                    request.setAttribute( "pid", data.parameterId );
                    request.setContractId( data.contractId );
                    // Sends the house, flat, room, entrance, floor and comment currently in
                    // attrAddress, as filled by checkAddresParameter just before.
                    setAddressDataToRequest( request );

                Document doc = TransferManager.getDocument( request );

                // Сообщение о повторении адреса
                String status = doc.getDocumentElement().getAttribute( "status" );
                // Any status other than "ok" means duplicates were found. The count attribute and
                // the optional contract list go into a yes/no prompt, and answering no skips the
                // update.
                if( !status.equals( "ok" ) )
                {
                    StringBuilder message = new StringBuilder();
                        message.append("Аналогичный адрес есть в ");
                        message.append(doc.getDocumentElement().getAttribute("count"));
                        message.append(" договорах");

                    String contracts = doc.getDocumentElement().getAttribute("contract");
                    if (contracts != null && contracts.length() > 0)
                        message.append("\n( ").append(contracts).append(" )");

                        message.append("\nПродолжить?");

                    result = JOptionPane.showConfirmDialog(JOptionPane.getRootFrame(), message.toString(), "Дублируется адрес", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION;
                }
                break;

            // data.value holds the same object as attrAddress, so the comment, title and format
            // key set below still reach it. Returning false keeps the web-service update from
            // running for an unsaved parameter.
            case NEW_CONTRACT_PARAMETER:
                data.value = attrAddress;
                result = false;
                break;
            default:
                break;
        }

        attrAddress.setComment(addressComment.getText().trim());
        // Only a directory house takes its title and format key from the selected format row. If
        // no row is selected, the previous title and key stay.
        if(attrAddress.getHouseId() > 0)
        {
            AddressFormatRow formatRow = addressFormatTableModel.getRows().stream().filter(row -> row.select).findFirst().orElse(null);
            if(formatRow != null)
            {
                attrAddress.setTitle(formatRow.getAddress());
                attrAddress.setFormatKey(formatRow.getKey());
            }
        }

        // The server update runs only when the duplicate check passed or the user confirmed.
        if(result)
            result = updateAddressParameter();

        return result;
    }

    /**
     * Pushes attrAddress through the web service matching the entity type, then publishes a
     * contract-tree refresh event for data.contractId. The event is published even for entity
     * types that have no update case here, and the method returns true whenever no exception is
     * thrown.
     */
    protected boolean updateAddressParameter()
        throws BGException
    {
        boolean result = true;

        switch( data.entityType )
        {
            case CONTRACT_PARAMETER:
                data.clientContext.getWebService( ContractService.class, 0 ).contractParameterAddressUpdate(data.contractId, attrAddress);
                break;
            case OBJECT_PARAMETER:
                data.clientContext.getWebService( ContractObjectParameterService.class ).addressParameterValueUpdate(data.contractId, attrAddress);
                break;
        }

        EventBus.publish( new UpdateContractTreeEvent( 0, data.contractId ) );

        return result;
    }

    /**
     * Flat and room are trimmed here, so attrAddress must hold non-null strings for them. Entrance
     * and floor go out as stored, including -1 for empty fields.
     */
    protected void setAddressDataToRequest( Request request )
    {
        request.setAttribute( "hid", attrAddress.getHouseId() );
        request.setAttribute( "flat", attrAddress.getFlat().trim() );
        request.setAttribute( "room", attrAddress.getRoom().trim() );
        request.setAttribute( "pod", attrAddress.getPod() );
        request.setAttribute( "floor", attrAddress.getFloor() );
        request.setAttribute( "comment", attrAddress.getComment() );
    }

    /**
     * Switches the parameter to a free-text address. House id 0 marks it as custom, which is how
     * doDialogPanel picks the custom tab on the next open, and the directory fields are blanked.
     */
    protected void updateAddressCustom()
        throws BGException
    {
        attrAddress.setHouseId(0);
        attrAddress.setFlat("");
        attrAddress.setRoom("");
        attrAddress.setFloor(0);
        attrAddress.setPod(0);

        switch( data.entityType )
        {
            case CONTRACT_PARAMETER:
                attrAddress.setTitle( addressCustom.getText() );
                attrAddress.setComment( addressComment.getText() );
                data.clientContext.getWebService( ContractService.class, 0 ).contractParameterUpdate(data.contractId, attrAddress);
                break;

            case OBJECT_PARAMETER:
                // Object parameters go through the XML request channel rather than attrAddress.
                // checkStatus handles the server's reply status.
                Request request = new Request();
                request.setModule( "contract.object" );
                request.setAction( "AddAddressCustom" );
                request.setContractId( data.contractId );
                request.setAttribute( "address", addressCustom.getText() );
                request.setAttribute( "comment", addressComment.getText() );
                request.setAttribute( "object", data.objectId );
                request.setAttribute( "param", data.parameterId );
                ClientUtils.checkStatus(TransferManager.getDocument( request ));
                break;
            case NEW_CONTRACT_PARAMETER:
                attrAddress.setTitle( addressCustom.getText() );
                attrAddress.setComment( addressComment.getText() );
                data.value = attrAddress;
                break;
        }
    }

    /**
     * Removes the address by entity type: contracts store house id -1 through the address update,
     * objects call the delete service, and new parameters drop their value.
     */
    protected void deleteAddress()
        throws BGException
    {
        switch( data.entityType )
        {
            case CONTRACT_PARAMETER:
                attrAddress.setHouseId(-1);
                data.clientContext.getWebService( ContractService.class, 0 ).contractParameterAddressUpdate(data.contractId, attrAddress);
                break;
            case OBJECT_PARAMETER:
                data.clientContext.getWebService( ContractObjectParameterService.class, 0 ).addressParameterValueDelete(data.objectId, data.parameterId);
                break;
            case NEW_CONTRACT_PARAMETER:
                data.value = null;
                break;
        }
    }

    /**
     * Validates the directory-tab fields and copies them into attrAddress as it goes. It stops at
     * the first failure with a message, and fields checked earlier stay copied. Flat is limited to
     * 10 characters and room to 5, both after trimming.
     */
    private boolean checkAddresParameter()
    {
        // квартира
        String value = flat.getText().trim();
        if( value.length() > 10 )
        {
            ClientUtils.showMessageDialog( "Номер квартиры может содержать только 10 символов" );
            return false;
        }
        attrAddress.setFlat( value );

        // комната
        value = room.getText().trim();
        if( value.length() > 5 )
        {
            ClientUtils.showMessageDialog( "Номер комнаты может содержать только 5 символов" );
            return false;
        }
        attrAddress.setRoom( value );

        // подъезд
        String pd = pod.getText().trim();
        // Empty text is accepted. Non-empty text must parse (fallback -1) to a number of zero or
        // more, or the entry is rejected as too large.
        if( !pd.isEmpty() && Utils.parseInt( pd, -1 ) < 0 )
        {
            ClientUtils.showMessageDialog( "\"Подъезд\" слишком большое число" );
            return false;
        }
        // The stored value is whatever the parse with fallback -1 returns, so an empty field is
        // stored as that fallback.
        attrAddress.setPod( Utils.parseInt( pd, -1 ) );

        // этаж
        String fl = floor.getText().trim();
        if( !fl.isEmpty() && Utils.parseInt( fl, -1 ) < 0 )
        {
            ClientUtils.showMessageDialog( "\"Этаж\" слишком большое число" );
            return false;
        }
        attrAddress.setFloor( Utils.parseInt( fl, -1 ) );

        return true;
    }

    /**
     * Derives the entrance and floor from a numeric flat number using the house's range strings. A
     * non-numeric flat such as "12a" leaves both fields untouched, and so does a missing range for
     * that field.
     */
    private void onFlatChanged()
    {
        String flt = flat.getText();
        if( Utils.notBlankString(flt) )
        {
            int flatNumber;
            try
            {
                flatNumber = Integer.valueOf(flt.trim());
            }
            catch(NumberFormatException ex)
            {
                return;
            }

            if(entranceRange != null)
                pod.setText(String.valueOf(AddressUtil.getEntrance(entranceRange, flatNumber)));

            if(floorRange != null)
                floor.setText(String.valueOf(AddressUtil.getFloor(floorRange, flatNumber)));
        }
    }

    /**
     * All three document event kinds route to one handler, because any text change in the flat,
     * room, entrance or floor field can alter the formatted address variants.
     */
    class AddressDocumentListener
        implements DocumentListener
    {
        public void insertUpdate( DocumentEvent e )
        {
            updateTable(e);
        }

        public void removeUpdate( DocumentEvent e )
        {
            updateTable(e);
        }

        public void changedUpdate( DocumentEvent e )
        {
            updateTable(e);
        }

        private void updateTable(DocumentEvent e) {
            // Reloads only when the flag allows it and a directory house is selected. invokeLater
            // defers the work until after the document notification, so the fields are read once
            // the edit has finished.
            if (needUpdateFormatTable && attrAddress.getHouseId() > 0) {
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Изменение специального адресного компонента (этаж, подъезд, квартира)
                            // приводит к изменению таблицы с форматами адресов для домов.
                            attrAddress.setFlat(flat.getText().trim());
                            attrAddress.setRoom(room.getText().trim());
                            // Unlike checkAddresParameter, this path performs no validation; the
                            // values only feed the format preview.
                            attrAddress.setFloor(Utils.parseInt(floor.getText()));
                            attrAddress.setPod(Utils.parseInt(pod.getText()));
                            setAddressFormatTableData(attrAddress);
                        } catch (Exception ex) {
                            ClientUtils.showErrorMessageDialog(ex);
                        }
                    }
                });
            }
        }
    }

    /**
     * Copies each child element's param_title and param_value into the map and remembers the floor
     * and entrance ranges by param_id. The ranges are reset only when an extraParams element
     * exists, so a response without one keeps the previous house's ranges. A repeated title
     * overwrites the earlier value.
     */
    private void addExtraParamsToMap(Element extraParams, Map<String, String> map )
    {
        if ( extraParams != null )
        {
            entranceRange = null;
            floorRange = null;

            for ( Element item : XMLUtils.elements( extraParams.getChildNodes() ) )
            {
                String key = item.getAttribute( "param_title" );
                String value = item.getAttribute( "param_value" );
                String id = item.getAttribute( "param_id" );

                if(id.equals("floorRange"))
                    floorRange = value;
                else if(id.equals("entranceRange"))
                    entranceRange = value;

                map.put( key, value );
            }
        }
    }

    /**
     * Rebuilds the info table from scratch. HashMap iteration order is unspecified, so row order
     * is not fixed.
     */
    private void setAdditionalInfo( Map<String, String> info )
    {
        additionalInfoTable.removeRows();

        for( String paramName : info.keySet() )
            addAdditionalParameter( paramName, info.get( paramName ) );
    }

    private void addAdditionalParameter( String name, String value )
    {
        Vector<String> paramRow = new Vector<String>();

        paramRow.add( name );
        paramRow.add( value );

        additionalInfoTable.addRow( paramRow );
    }

    /**
     * Asks AddressService for the formatted variants of the current address and marks as selected
     * each row whose key equals attrAddress's format key. For example, with format key "0", a
     * returned entry with key "0" comes up pre-selected. For a house id of 0 or below the table is
     * emptied without a server call.
     */
    private void setAddressFormatTableData(EntityAttrAddress attrAddress) throws BGException {
        List<AddressFormatRow> addressFormatData = new ArrayList<>();

        if(attrAddress.getHouseId() > 0)
        {
            data.clientContext.getWebService(AddressService.class, 0).addressFormat(attrAddress, data.entityType).forEach(entry -> {
                AddressFormatRow formatRow = new AddressFormatRow();
                formatRow.setKey(entry.getKey());
                formatRow.setSelect(entry.getKey().equals(attrAddress.getFormatKey()));
                formatRow.setAddress(entry.getValue());
                addressFormatData.add(formatRow);
            });
        }

        addressFormatTableModel.setData(addressFormatData);
    }

    /**
     * Columns bind by property name to AddressFormatRow's select, address and key accessors; the
     * first column draws the select flag as a radio button.
     */
    class AddressFormatTableModel extends BGTableModel<AddressFormatRow>
    {
        public AddressFormatTableModel()
        {
            super( AddressFormatTableModel.class.getName() );
        }

        protected void initColumns()
        {
            addColumn( "X", 30, 30, 30, "select", true, new RadioTableCellRenderer(0));
            addColumn( "Адрес", -1, -1, -1, "address", true, HorizontalAlignmentTableCellRenderer.LEFT() );
            addColumn( "ID", 50, 50, 50, "key", true, HorizontalAlignmentTableCellRenderer.CENTER() );
        }
    }

    /**
     * One formatted address variant: its key, the text shown, and whether it is the chosen one.
     */
    public static class AddressFormatRow
    {
        private String key;
        private boolean select;
        private String address;

        public String getKey()
        {
            return key;
        }

        public boolean isSelect()
        {
            return select;
        }

        public String getAddress()
        {
            return address;
        }

        public void setKey(String key)
        {
            this.key = key;
        }

        public void setSelect(boolean select)
        {
            this.select = select;
        }

        public void setAddress(String address)
        {
            this.address = address;
        }
    }

    /**
     * Fills attrAddress from the AddressParamValueGet XML response, but only when checkStatus
     * accepts it. It also fills the extra-info table and enables or disables new-house creation.
     * It reads the data/address element; a missing hid becomes -1.
     */
    public void setDocument( Document doc )
    {
        if( ClientUtils.checkStatus( doc ) )
        {
            Element address = XMLUtils.selectElement( doc, "data/address" );

            attrAddress.setHouseId(Integer.parseInt( XMLUtils.getAttribute( address, "hid", "-1" ) ));
            attrAddress.setComment(XMLUtils.getAttribute( address, "comment", "" ));

            String addressCustomValue = XMLUtils.getAttribute( address, "address", null );
            if(addressCustomValue != null && addressCustomFlag)
                attrAddress.setTitle(addressCustomValue);

            // A directory house replaces any free-text title with "city, street, house+frac"; for
            // example city A, street B, house 5 and frac /1 give "A, B, 5/1".
            if(attrAddress.getHouseId() > 0)
            {
                String houseAndFrac = XMLUtils.getAttribute( address, "house", "" ) + XMLUtils.getAttribute( address, "frac", "" );

                attrAddress.setTitle(XMLUtils.getAttribute( address, "city", "" ) + ", "
                        + XMLUtils.getAttribute( address, "street", "" ) + ", " + houseAndFrac);
            }

            attrAddress.setFlat(XMLUtils.getAttribute( address, "flat", "" ));
            // Entrance and floor come through Utils.parseInt with an empty default, so absent
            // attributes produce whatever that call returns for empty text.
            attrAddress.setPod(Utils.parseInt( XMLUtils.getAttribute( address, "pod", "" ) ));
            attrAddress.setFloor(Utils.parseInt( XMLUtils.getAttribute( address, "floor", "" ) ));
            attrAddress.setRoom(XMLUtils.getAttribute( address, "room", "" ));

            Element selectRadio = XMLUtils.selectElement( doc, "//selected" );
            // The format key comes from the first "selected" element anywhere in the response, or
            // "0" when there is none.
            attrAddress.setFormatKey( selectRadio != null ? selectRadio.getAttribute( "selected_id" ) : "0");

            Map<String, String> additionalHouseInfo = new HashMap<String, String>();
                additionalHouseInfo.put( "индекс", XMLUtils.getAttribute( address, "index", "" ) );
                additionalHouseInfo.put( "район", XMLUtils.getAttribute( address, "area", "" ) );
                additionalHouseInfo.put( "квартал", XMLUtils.getAttribute( address, "quarter", "" ) );

            addExtraParamsToMap( XMLUtils.selectElement( doc, "data/extraParams" ), additionalHouseInfo );
            setAdditionalInfo( additionalHouseInfo );

            Boolean b = Utils.parseBoolean(XMLUtils.selectText( doc, "data/address/create/@value" ));

            // A missing or unparsable create flag counts as false, which disables the new-house
            // button.
            canCreateHouse = b == null ? false : b;
            newHouseButton.setEnabled( canCreateHouse );
        }
    }

    /**
     * Loads one house's row from GetHouseInfo and makes it the selected house. Attributes f1, f3
     * and f4 go into the info table under the index, district and quarter labels, plus any extra
     * parameters. The house id is stored, the format variants are reloaded, and f2, f5 and f6 are
     * joined with commas as the button text.
     */
    private void setSelectedHouse(int houseId)
    {
        Request request = new Request();
            request.setModule( "admin" );
            request.setAction( "GetHouseInfo" );
            request.setPageIndex( 1 );
            request.setPageSize( 25 );
            request.setAttribute( "houseid",  houseId );
            request.setAttribute( "isObject", data.entityType == EntityType.OBJECT_PARAMETER);

        Document doc = TransferManager.getDocument(request);

        Element houseInfo = XMLUtils.selectElement( doc, "data/table/data/row" );
        Map<String, String> additionalInfo = new HashMap<String, String>();

        additionalInfo.put( "Индекс",     houseInfo.getAttribute( "f1" ) );
        additionalInfo.put( "Район",      houseInfo.getAttribute( "f3" ) );
        additionalInfo.put( "Квартал",    houseInfo.getAttribute( "f4" ) );

        addExtraParamsToMap( XMLUtils.selectElement( doc, "data/extraParams" ), additionalInfo );
        setAdditionalInfo( additionalInfo );

        attrAddress.setHouseId( houseId );
        try
        {
            // A missing format key is defaulted to "0" before the format rows are matched against
            // it.
            attrAddress.setFormatKey( attrAddress.getFormatKey() == null ? "0" : attrAddress.getFormatKey() );
            setAddressFormatTableData(attrAddress);
        }
        catch(Exception ex)
        {
            ClientUtils.showErrorMessageDialog(ex);
        }

        houseButton.setText("<html><div style=\"text-align: center;\">"+houseInfo.getAttribute( "f2" )+", "+houseInfo.getAttribute( "f5" )+", "+houseInfo.getAttribute( "f6" )+"</div></html>");
    }

    /**
     * Fixed-order focus cycle over a copy of the given components, wrapping at both ends.
     */
    class AddressEditorFocusTraversalPolicy
            extends FocusTraversalPolicy
    {
        Vector<Component> order = null;

        public AddressEditorFocusTraversalPolicy( Vector<Component> order )
        {
            this.order = new Vector<Component>(order.size());
            this.order.addAll( order );
        }

        public Component getComponentAfter( Container focusCycleRoot, Component aComponent )
        {
            // Moving forward from the last element wraps to index 0: with six entries, index 5
            // gives (5+1)%6 = 0. A component not in the list (index -1) also leads to index 0.
            int idx = (order.indexOf( aComponent ) + 1) % order.size();

            return this.order.get( idx );
        }

        public Component getComponentBefore( Container focusCycleRoot, Component aComponent )
        {
            // Moving back from the first element, or from a component not in the list, gives a
            // negative index, which maps to the last entry.
            int idx = order.indexOf( aComponent ) - 1;

            if( idx < 0 )
                idx = order.size() - 1;

            return this.order.get( idx );
        }

        public Component getDefaultComponent( Container focusCycleRoot )
        {
            return this.order.get( 0 );
        }

        public Component getLastComponent( Container focusCycleRoot )
        {
            return this.order.lastElement();
        }

        public Component getFirstComponent( Container focusCycleRoot )
        {
            return this.order.get( 0 );
        }
    }

    /**
     * Tab order runs house button, flat, room, entrance, floor, comment. The new-house button, the
     * tabs, the free-text area and the delete checkbox are not in this cycle.
     */
    private FocusTraversalPolicy getFocus()
    {
        Vector<Component> focusOrder = new Vector<Component>();

        focusOrder.add( houseButton );          // адрес дом + street
        focusOrder.add( flat );                 // квартира
        focusOrder.add( room );                 // комната
        focusOrder.add( pod );                  // подъезд
        focusOrder.add( floor );                // этаж
        focusOrder.add( addressComment );       // комментарий

        return new AddressEditorFocusTraversalPolicy(focusOrder);
    }
}
