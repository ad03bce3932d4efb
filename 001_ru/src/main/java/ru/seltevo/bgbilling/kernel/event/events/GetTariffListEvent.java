/*
 * Request event asking handlers which tariff plans a contract tariff may be changed to. The caller
 * passes the current contract tariff and its group, dispatches the event, and reads tariffList
 * back after a handler supplies it through setTariffList.
 */
package ru.seltevo.bgbilling.kernel.event.events;

import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;

/**
 * Запрос планов, на которые можно сменить тариф договора; tariffList null - планы группы тарифов.
 */
public class GetTariffListEvent
    extends Event
{
    private ContractTariff contractTariff;
    private TariffGroup tariffGroup;
    /**
     * Null until a handler sets it.
     */
    private List<TariffPlan> tariffList;

    protected GetTariffListEvent()
    {
    }

    /**
     * userId is the last parameter here but the third argument to super.
     */
    public GetTariffListEvent( int contractId, ContractTariff contractTariff, TariffGroup tariffGroup, int userId )
    {
        super( 0, contractId, userId );
        this.contractTariff = contractTariff;
        this.tariffGroup = tariffGroup;
    }

    public ContractTariff getContractTariff()
    {
        return contractTariff;
    }

    public TariffGroup getTariffGroup()
    {
        return tariffGroup;
    }

    public List<TariffPlan> getTariffList()
    {
        return tariffList;
    }

    public void setTariffList( List<TariffPlan> tariffList )
    {
        this.tariffList = tariffList;
    }
}
