/*
 * Editor for a city street (mode 7) with an extra postal index field. The index is read from the
 * city's street list and is sent trimmed on save together with the city code.
 */
package ru.seltevo.bgbilling.client.directory.address;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.XMLUtils;

/**
 * Редактор улицы города: название и почтовый индекс.
 */
public class StreetEditorPanel
    extends AddressItemEditorPanel
{
    private final BGTextField index = new BGTextField( 10 );

    public StreetEditorPanel()
    {
        super( 7, "StreetEditor", "street" );
        addField( "Индекс:", index );
    }

    /**
     * Индекс улицы - из списка улиц города GetAddressDirectory.
     */
    @Override
    protected void setFields()
    {
        Request request = request( "GetAddressDirectory" );
        request.setAttribute( "mode", mode );
        request.setAttribute( "city", cityId );
        Document doc = getDocument( request );
        // Reads the index attribute of the street item with this id. If the street is not listed,
        // the field stays empty.
        index.setText( XMLUtils.selectText( doc, "//directory/item[@id='" + id + "']/@index", "" ) );
    }

    @Override
    protected void setAttributes( Request request )
    {
        // The index is trimmed before sending, so surrounding spaces are never stored.
        request.setAttribute( "index", index.getText().trim() );
        request.setAttribute( "cityid", cityId );
    }
}
