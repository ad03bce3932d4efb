package ru.seltevo.bgbilling.kernel.contract.balance.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Тип платежа.
 */
public class PaymentType
    extends IdTitle
{
}
