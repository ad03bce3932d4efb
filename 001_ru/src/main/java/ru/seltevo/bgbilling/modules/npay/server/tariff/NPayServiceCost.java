/*
 * Service cost that also carries the monthly and period amounts. newCostInternal returns a new
 * instance with the base fields and both amounts copied over.
 */
package ru.seltevo.bgbilling.modules.npay.server.tariff;

import java.math.BigDecimal;

import ru.seltevo.bgbilling.kernel.tariff.server.tree.ServiceCost;

/**
 * Стоимость абонентской платы за период: количество услуги за месяц и за период (null - не считается).
 */
public class NPayServiceCost
    extends ServiceCost
{
    public BigDecimal monthAmount;
    public BigDecimal periodAmount;

    @Override
    protected ServiceCost newCostInternal()
    {
        NPayServiceCost result = new NPayServiceCost();
        result.setServiceId( serviceId );
        result.setDate1( date1 );
        result.setDate2( date2 );
        result.setAccountingPeriodDays( accountingPeriodDays );
        result.setAmount( amount );
        result.monthAmount = monthAmount;
        // Both copies refer to the same BigDecimal objects. BigDecimal is immutable, so changing
        // one copy's amount means assigning a new value.
        result.periodAmount = periodAmount;
        return result;
    }
}
