package ru.seltevo.bgbilling.kernel.tariff.option.server.service;

import jakarta.jws.WebService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractTariffDao;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOptionData;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.service.TariffOptionService;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionActivateManager;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.ContractTariffOptionDao;
import ru.seltevo.bgbilling.kernel.tariff.option.server.bean.TariffOptionDao;

@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.tariff.option.common.service.TariffOptionService" )
public class TariffOptionServiceImpl
    extends AbstractService
    implements TariffOptionService
{
    @Override
    public List<ContractTariffOption> contractTariffOptionList( int contractId, Date date )
        throws BGException
    {
        return new ContractTariffOptionDao( getConnection() ).list( contractId, date != null ? date : new Date() );
    }

    @Override
    public List<ContractTariffOption> contractTariffOptionHistory( int contractId, Date date, boolean reverse )
        throws BGException
    {
        return new ContractTariffOptionDao( getConnection() ).list( contractId, date != null ? date : new Date(), true, reverse );
    }

    @Override
    public List<TariffOption> tariffOptionListAvailable( int contractId, Date date, List<ContractTariffOption> currentList, boolean onlyEnable, boolean web )
        throws BGException
    {
        Date onDate = date != null ? date : new Date();
        List<ContractTariffOption> current = currentList != null ? currentList : new ContractTariffOptionDao( getConnection() ).list( contractId, onDate );
        List<Integer> planIds = new ArrayList<>();
        for( ContractTariff tariff : new ContractTariffDao( getConnection() ).list( contractId, onDate ) )
        {
            planIds.add( tariff.getTariffPlanId() );
        }
        List<TariffOption> result = new ArrayList<>();
        for( TariffOption option : new TariffOptionDao( getConnection() ).list( planIds, onDate ) )
        {
            option.setEnable( current.stream().noneMatch( o -> o.getOptionId() == option.getId() ) );
            if( option.isEnable() || !onlyEnable )
            {
                result.add( option );
            }
        }
        return result;
    }

    @Override
    public int contractTariffOptionActivate( ContractTariffOptionData data )
        throws BGException
    {
        return new ContractTariffOptionActivateManager( getConnection() ).activateOptionWhithSumAndPeriod( this, userId, data );
    }

    @Override
    public void contractTariffOptionDeactivate( int contractId, int contractTariffOptionId )
        throws BGException
    {
        new ContractTariffOptionActivateManager( getConnection() ).deactivateOption( userId, contractId, contractTariffOptionId );
    }

    @Override
    public void contractTariffOptionReactivate( int contractId, int contractTariffOptionId )
        throws BGException
    {
        new ContractTariffOptionActivateManager( getConnection() ).reactivateOption( userId, contractId, contractTariffOptionId );
    }

    @Override
    public void contractTariffOptionDelete( int contractId, int contractTariffOptionId, boolean customer )
        throws BGException
    {
        new ContractTariffOptionActivateManager( getConnection() ).deleteOption( userId, contractId, contractTariffOptionId, customer );
    }
}
