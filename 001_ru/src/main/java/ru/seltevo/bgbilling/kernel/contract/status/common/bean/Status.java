/*
 * Id and title of one contract status from the status list; getGuiTitle returns the title field
 * unchanged.
 */
package ru.seltevo.bgbilling.kernel.contract.status.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Статус договора из справочника статусов.
 */
public class Status
    extends IdTitle
{
    public Status()
    {
    }

    public Status( int id, String title )
    {
        super( id, title );
    }

    public String getGuiTitle()
    {
        return title;
    }
}
