/*
 * Edits a house of the street given by itemId. The main house data goes through AddressService
 * instead of the XML editor action, so setData and stopEdit are fully replaced and the base
 * editorAction is never used. Area and quarter lists come from the city's lists in the service.
 * The extra parameter table and key list are built from GetHouseInfo, while saving parameters
 * still goes through the base updateParam with mode 9 and addressType "house".
 */
package ru.seltevo.bgbilling.client.directory.address;

import java.util.ArrayList;
import java.util.List;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;
import seltevo.billing.module.common.ComboBoxItem;

/**
 * Редактор дома улицы (itemId): номер с дробью, район, квартал, индекс, количество квартир,
 * комментарий через AddressService; параметры дома - через GetHouseInfo и действия параметров.
 */
public class HouseEditorPanel
    extends AddressItemEditorPanel
{
    private final JComboBox<ComboBoxItem> area = new JComboBox<>();
    private final JComboBox<ComboBoxItem> quarter = new JComboBox<>();
    private final BGTextField postIndex = new BGTextField( 10 );
    private final BGTextField amount = new BGTextField( 5 );
    private final BGTextField comment = new BGTextField( 30 );

    public HouseEditorPanel()
    {
        // The editor action is null because this class never calls the base setData. The title
        // field holds the house number together with its fraction.
        super( 9, null, "house", "Дом/дробь:" );
        addField( "Район:", area );
        addField( "Квартал:", quarter );
        addField( "Индекс:", postIndex );
        addField( "Квартир:", amount );
        addField( "Комментарий:", comment );
    }

    @Override
    public void setData()
    {
        try
        {
            AddressService service = getContext().getPort( AddressService.class );
            // A new house uses an empty bean, so the area and quarter combos select whatever its
            // default ids match, or stay on "----".
            House house = isNew() ? new House() : service.houseGet( Utils.parseInt( id ) );
            area.setModel( model( service.areaList( cityId ), house.getAreaId() ) );
            quarter.setModel( model( service.quarterList( cityId ), house.getQuarterId() ) );
            if( !isNew() )
            {
                // Number and fraction are joined into a single field, and stopEdit splits them
                // again.
                title.setText( house.getHouse() + house.getFrac() );
                postIndex.setText( house.getPostIndex() );
                amount.setText( String.valueOf( house.getAmount() ) );
                comment.setText( house.getComment() );

                Request request = request( "GetHouseInfo" );
                request.setAttribute( "houseid", id );
                Document doc = getDocument( request );
                List<String[]> rows = new ArrayList<>();
                DefaultComboBoxModel<ComboBoxItem> keys = new DefaultComboBoxModel<>();
                // Rows and keys come from the same items, so the key list only offers parameters
                // the house already has. New keys can only be typed, since the combo is editable.
                for( Element item : XMLUtils.selectElements( doc, "//extraParams/item" ) )
                {
                    rows.add( new String[] { item.getAttribute( "param_id" ), item.getAttribute( "param_title" ), item.getAttribute( "param_value" ) } );
                    keys.addElement( new ComboBoxItem( item.getAttribute( "param_id" ), item.getAttribute( "param_title" ) ) );
                }
                paramModel.setData( rows );
                paramKey.setModel( keys );
            }
            // As in the base, parameters are hidden for a new house, which has no id to use as
            // recordId.
            paramPanel.setVisible( !isNew() );
        }
        catch( Exception e )
        {
            // Any service or request failure shows a dialog. Fields set before the failure keep
            // their new values.
            ClientUtils.showErrorMessageDialog( e );
        }
    }

    @Override
    public boolean stopEdit()
    {
        // Element 0 is the number as an Integer and element 1 is the fraction text. A number of 0
        // or less keeps the editor open.
        Object[] houseAndFrac = House.getHouseAndFrac( title.getText() );
        if( (Integer)houseAndFrac[0] <= 0 )
        {
            ClientUtils.showErrorMessageDialog( "Введите номер дома" );
            return false;
        }
        House house = new House();
        // A new house is sent with id 0.
        house.setId( isNew() ? 0 : Utils.parseInt( id ) );
        house.setStreetId( itemId );
        house.setHouse( (Integer)houseAndFrac[0] );
        house.setFrac( (String)houseAndFrac[1] );
        // Area and quarter ids are parsed with 0 as the fallback, which is the id of the "----"
        // entry.
        house.setAreaId( Utils.parseInt( (String)((ComboBoxItem)area.getSelectedItem()).getObject(), 0 ) );
        house.setQuarterId( Utils.parseInt( (String)((ComboBoxItem)quarter.getSelectedItem()).getObject(), 0 ) );
        house.setPostIndex( postIndex.getText().trim() );
        house.setAmount( Utils.parseInt( amount.getText().trim(), 0 ) );
        house.setComment( comment.getText() );
        try
        {
            // Returns true only when the service call succeeds; otherwise the error is shown and
            // the editor stays open.
            getContext().getPort( AddressService.class ).houseUpdate( house );
            return true;
        }
        catch( Exception e )
        {
            ClientUtils.showErrorMessageDialog( e );
            return false;
        }
    }

    @Override
    protected void setAttributes( Request request )
    {
    }

    private static DefaultComboBoxModel<ComboBoxItem> model( List<? extends IdTitle> items, int selectedId )
    {
        DefaultComboBoxModel<ComboBoxItem> result = new DefaultComboBoxModel<>();
        // The "----" entry with id 0 is added first, so DefaultComboBoxModel selects it by
        // default. It stays selected when no item matches selectedId.
        result.addElement( new ComboBoxItem( 0, "----" ) );
        for( IdTitle item : items )
        {
            ComboBoxItem comboBoxItem = new ComboBoxItem( item.getId(), item.getTitle() );
            result.addElement( comboBoxItem );
            if( item.getId() == selectedId )
            {
                // If several items had the same id, the last one would stay selected.
                result.setSelectedItem( comboBoxItem );
            }
        }
        return result;
    }
}
