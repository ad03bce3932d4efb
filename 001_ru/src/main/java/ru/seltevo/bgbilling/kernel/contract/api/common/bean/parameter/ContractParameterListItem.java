package ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter;

import ru.seltevo.common.model.IdTitle;

/**
 * Значение справочника параметра-списка.
 */
public class ContractParameterListItem
    extends IdTitle
{
    public ContractParameterListItem()
    {
    }

    public ContractParameterListItem( int id, String title )
    {
        super( id, title );
    }

    /**
     * Название для показа в списках выбора.
     */
    public String getGuiTitle()
    {
        return getTitle();
    }

    /**
     * Значение предлагается для выбора.
     */
    public boolean isInUse()
    {
        return true;
    }
}
