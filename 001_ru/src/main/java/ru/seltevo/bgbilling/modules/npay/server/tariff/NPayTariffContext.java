/*
 * Tariff context for the subscription fee calculation. It holds the calculation day given at
 * construction and the MathContext for BigDecimal arithmetic.
 */
package ru.seltevo.bgbilling.modules.npay.server.tariff;

import java.math.MathContext;
import java.util.Calendar;

import ru.seltevo.bgbilling.kernel.tariff.server.tree.TariffContext;

/**
 * Контекст расчёта абонентской платы: точность вычислений и расчётный день.
 */
public class NPayTariffContext
    extends TariffContext
{
    /**
     * DECIMAL64 gives 16 significant digits with HALF_EVEN rounding. The field is public and can
     * be replaced.
     */
    public MathContext mc = MathContext.DECIMAL64;

    private final Calendar currentDay;

    public NPayTariffContext( Calendar currentDay )
    {
        this.currentDay = currentDay;
    }

    public Calendar getCurrentDay()
    {
        return currentDay;
    }
}
