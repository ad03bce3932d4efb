/*
 * Editor for a city quarter (mode 8). It reads the quarter's group from the city's quarter list
 * and sends it back unchanged, together with the city code.
 */
package ru.seltevo.bgbilling.client.directory.address;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.XMLUtils;

/**
 * Редактор квартала города; группа квартала (gid) сохраняется такой, какой была.
 */
public class QuarterEditorPanel
    extends AddressItemEditorPanel
{
    /**
     * A new quarter keeps "0". For an existing one, setFields reads the value from the directory
     * list.
     */
    private String gid = "0";

    public QuarterEditorPanel()
    {
        super( 8, "QuarterEditor", "quarter" );
    }

    @Override
    protected void setFields()
    {
        Request request = request( "GetAddressDirectory" );
        request.setAttribute( "mode", mode );
        request.setAttribute( "city", cityId );
        Document doc = getDocument( request );
        // Takes the gid attribute of the item whose id matches. If there is none, it falls back to
        // "0".
        gid = XMLUtils.selectText( doc, "//directory/item[@id='" + id + "']/@gid", "0" );
    }

    @Override
    protected void setAttributes( Request request )
    {
        request.setAttribute( "gid", gid );
        request.setAttribute( "cityid", cityId );
    }
}
