/*
 * Id and title pair for a subscriber cabinet menu; getGuiTitle returns the inherited title field
 * directly.
 */
package ru.seltevo.bgbilling.kernel.admin.web.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Меню личного кабинета абонента.
 */
public class WebMenu
    extends IdTitle
{
    public WebMenu()
    {
    }

    public WebMenu( int id, String title )
    {
        super( id, title );
    }

    public String getGuiTitle()
    {
        return title;
    }
}
