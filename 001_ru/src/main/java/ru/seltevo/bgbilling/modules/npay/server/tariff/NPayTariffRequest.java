package ru.seltevo.bgbilling.modules.npay.server.tariff;

import java.sql.Connection;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffVar;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.AbstractTariffRequest;

/**
 * Запрос расчёта абонентской платы договора: стоимость услуги, период действия тарифа и переменные тарифа договора.
 */
public class NPayTariffRequest
    extends AbstractTariffRequest<NPayServiceCost>
{
    public Calendar tariffDateFrom;
    public Calendar tariffDateTo;

    private final Map<Integer, ContractTariffVar> tariffVars = new HashMap<>();

    public NPayTariffRequest( Connection con, int contractId, Calendar time, NPayServiceCost serviceCost, List<ContractTariffVar> tariffVars )
    {
        super( con, contractId, time, serviceCost );
        tariffVars.forEach( var -> this.tariffVars.put( var.getId(), var ) );
    }

    /**
     * Переменная тарифа договора с кодом id или null.
     */
    public ContractTariffVar getContractTariffVar( int id )
    {
        return tariffVars.get( id );
    }

    /**
     * Число дней в месяце момента запроса.
     */
    public int getAccountingMonthDays()
    {
        return getTime().getActualMaximum( Calendar.DAY_OF_MONTH );
    }
}
