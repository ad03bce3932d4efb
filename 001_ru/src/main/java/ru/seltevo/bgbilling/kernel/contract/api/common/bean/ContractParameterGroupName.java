/*
 * Pairs a parameter group code with its title through IdTitle; the no-argument constructor leaves
 * both at IdTitle's defaults.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Группа параметров договора: код и название.
 */
public class ContractParameterGroupName
    extends IdTitle
{
    public ContractParameterGroupName()
    {
    }

    public ContractParameterGroupName( int id, String title )
    {
        super( id, title );
    }
}
