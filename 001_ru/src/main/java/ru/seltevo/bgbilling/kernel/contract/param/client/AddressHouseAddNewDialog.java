/*
 * Dialog that adds a house to the address directory. As the user types, the street combo box fires
 * a fillText property change. fillStreets then asks the admin module for matching streets and
 * fills the popup with id and label items. On apply, the chosen street id and house number are
 * checked, a House is built with the trimmed fraction and saved through
 * AddressService.houseUpdate. The returned id is written into data.
 */
package ru.seltevo.bgbilling.kernel.contract.param.client;

import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.BGComboBoxWithSearch;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.module.common.IntTextField;

import javax.swing.JTextField;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGEditorDialog;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;

/**
 * Новый дом справочника адресов: улица (подсказки по первым буквам), номер и дробь; после сохранения код дома - в data.
 */
public class AddressHouseAddNewDialog
    extends BGEditorDialog<House>
{
    private final ClientContext context;
    private final BGComboBoxWithSearch street = new BGComboBoxWithSearch( 2 );
    private final IntTextField house = new IntTextField();
    private final JTextField frac = new JTextField( 5 );

    public AddressHouseAddNewDialog( String title, House data, ClientContext context )
    {
        super( title, data );
        this.context = context;
    }

    @Override
    public void doDialogPanel()
    {
        panel.removeAll();
        street.setEditable( true );
        // Each fillText event reloads the suggestions for the text typed so far.
        street.addPropertyChangeListener( "fillText", e -> fillStreets( String.valueOf( e.getNewValue() ) ) );
        house.setColumns( 5 );
        addField( "Улица:", street );
        addField( "Дом:", house );
        addField( "Дробь:", frac );
    }

    private void fillStreets( String title )
    {
        Request request = new Request();
        request.setModule( "admin" );
        request.setAction( "GetAddressStreet" );
        // Only the first page of 25 rows is requested, so at most 25 streets are offered per
        // search.
        request.setPageIndex( 1 );
        request.setPageSize( 25 );
        request.setAttribute( "stname", title.trim() );
        Document doc = TransferManager.getDocument( request );
        street.initPopup( title );
        // Each row gives f0 as the item id and f1 followed by f2 in brackets as its label; for
        // example, f0=12, f1=A, f2=B becomes item 12 "A (B)".
        for( Element row : XMLUtils.selectElements( doc, "data/table/data/row" ) )
        {
            street.addItem( new ComboBoxItem( Utils.parseInt( row.getAttribute( "f0" ) ), row.getAttribute( "f1" ) + " (" + row.getAttribute( "f2" ) + ")" ) );
        }
    }

    @Override
    public boolean doApply()
        throws Exception
    {
        // Both values fall back to 0 when they do not parse, so an empty street or house field
        // fails the check below.
        int streetId = Utils.parseInt( street.getSelectedId(), 0 );
        int number = Utils.parseInt( house.getText(), 0 );
        if( streetId <= 0 || number <= 0 )
        {
            ClientUtils.showErrorMessageDialog( "Выберите улицу и укажите номер дома" );
            return false;
        }
        // The fraction is trimmed, so blank input is stored as an empty string.
        House item = House.builder().setStreetId( streetId ).setHouse( number ).setFrac( frac.getText().trim() ).build();
        // The id returned by houseUpdate is stored in data, where the caller reads the new house
        // id after the dialog closes.
        data.setId( context.getWebService( AddressService.class, 0 ).houseUpdate( item ) );
        return true;
    }
}
