package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Тип резерва.
 */
public class ReserveType
    extends IdTitle
{
}
