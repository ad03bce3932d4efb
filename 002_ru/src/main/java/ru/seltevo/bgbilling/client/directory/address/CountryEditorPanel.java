/*
 * Editor for a country (mode 20, CountryEditor). A country sends no attributes beyond id, title
 * and mode.
 */
package ru.seltevo.bgbilling.client.directory.address;

import ru.seltevo.bgbilling.common.bean.Request;

/**
 * Редактор страны.
 */
public class CountryEditorPanel
    extends AddressItemEditorPanel
{
    public CountryEditorPanel()
    {
        super( 20, "CountryEditor", "country" );
    }

    @Override
    protected void setAttributes( Request request )
    {
    }
}
