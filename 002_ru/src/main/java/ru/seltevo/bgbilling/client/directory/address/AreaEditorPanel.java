/*
 * Editor for a city area (mode 6, AreaEditor). On save it ties the area to its parent city by
 * sending cityid.
 */
package ru.seltevo.bgbilling.client.directory.address;

import ru.seltevo.bgbilling.common.bean.Request;

/**
 * Редактор района города.
 */
public class AreaEditorPanel
    extends AddressItemEditorPanel
{
    public AreaEditorPanel()
    {
        super( 6, "AreaEditor", "area" );
    }

    @Override
    protected void setAttributes( Request request )
    {
        request.setAttribute( "cityid", cityId );
    }
}
