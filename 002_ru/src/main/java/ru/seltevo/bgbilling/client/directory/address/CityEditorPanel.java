/*
 * Editor for a city (mode 5). It adds a position field that it reads from the city list and sends
 * on save together with the country code.
 */
package ru.seltevo.bgbilling.client.directory.address;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

/**
 * Редактор города: название, порядок в списке (pos) и страна.
 */
public class CityEditorPanel
    extends AddressItemEditorPanel
{
    private final BGTextField pos = new BGTextField( 5 );

    public CityEditorPanel()
    {
        super( 5, "CityEditor", "city" );
        // New cities start at position 1. For existing ones, setFields overwrites this value.
        pos.setText( "1" );
        addField( "Позиция:", pos );
    }

    /**
     * Позиция города - из списка городов GetAddressDirectory (f1 строки с f0 = код).
     */
    @Override
    protected void setFields()
    {
        Request request = request( "GetAddressDirectory" );
        request.setAttribute( "mode", mode );
        Document doc = getDocument( request );
        // Finds the row whose f0 equals this id and reads its f1. If there is no such row, the
        // field shows "1".
        pos.setText( XMLUtils.selectText( doc, "//table/data/row[@f0='" + id + "']/@f1", "1" ) );
    }

    @Override
    protected void setAttributes( Request request )
    {
        // Text that does not parse is sent as 1.
        request.setAttribute( "pos", Utils.parseInt( pos.getText().trim(), 1 ) );
        request.setAttribute( "countryId", countryId );
    }
}
