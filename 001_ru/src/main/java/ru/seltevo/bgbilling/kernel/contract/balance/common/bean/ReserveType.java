package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Тип резерва средств; used - тип используется (предлагается при резервировании).
 */
public class ReserveType
    extends IdTitle
{
    private boolean used = true;

    public boolean isUsed()
    {
        return used;
    }

    public void setUsed( boolean used )
    {
        this.used = used;
    }
}
