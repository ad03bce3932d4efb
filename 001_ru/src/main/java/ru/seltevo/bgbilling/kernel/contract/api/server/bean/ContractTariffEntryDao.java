/*
 * Builds one list of tariff entries for a contract. The contract's tariff plans come first, from
 * ContractTariffDao, each titled through TariffPlanDao. The contract's personal tariffs from
 * PersonalTariffManager follow, and they carry the personal flag so a caller can tell the two
 * kinds apart. All the DAOs work on the same connection.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariff;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractTariffEntry;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.PersonalTariff;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffPlanDao;
import ru.seltevo.common.TimeUtils;

/**
 * Тарифы договора одним списком: тарифные планы договора, затем его персональные тарифы.
 */
public class ContractTariffEntryDao
    implements AutoCloseable
{
    /**
     * Passed on to every DAO created in list; close() here leaves it open.
     */
    private final Connection con;

    public ContractTariffEntryDao( Connection con )
    {
        this.con = con;
    }

    public List<ContractTariffEntry> list( int contractId, Date date, int entityMid, int entityId )
        throws BGException
    {
        List<ContractTariffEntry> result = new ArrayList<>();
        // One TariffPlanDao serves every plan lookup in the loop below.
        TariffPlanDao planDao = new TariffPlanDao( con );
        for( ContractTariff tariff : new ContractTariffDao( con ).list( contractId, date, entityMid, entityId ) )
        {
            ContractTariffEntry entry = new ContractTariffEntry();
            entry.setId( tariff.getId() );
            TariffPlan plan = planDao.get( tariff.getTariffPlanId() );
            // A plan id with no stored plan gives an empty title rather than null.
            entry.setTitle( plan != null ? plan.getTitle() : "" );
            entry.setDateFrom( tariff.getPeriod().getDateFrom() );
            entry.setDateTo( tariff.getPeriod().getDateTo() );
            entry.setReplacedFromContractTariffId( tariff.getReplacedFromContractTariffId() );
            result.add( entry );
        }
        // Personal tariffs are read for the whole contract and filtered by date here in memory;
        // entityMid and entityId do not limit them.
        for( PersonalTariff tariff : new PersonalTariffManager( con ).getPersonalTariffList( contractId ) )
        {
            // A null date keeps every personal tariff; otherwise only those whose date1..date2
            // period contains the date are kept, as judged by TimeUtils.dateInRange.
            if( date == null || TimeUtils.dateInRange( date, TimeUtils.convertCalendarToDate( tariff.getDate1() ), TimeUtils.convertCalendarToDate( tariff.getDate2() ) ) )
            {
                ContractTariffEntry entry = new ContractTariffEntry();
                entry.setId( tariff.getId() );
                entry.setTitle( tariff.getTitle() );
                entry.setDateFrom( TimeUtils.convertCalendarToDate( tariff.getDate1() ) );
                entry.setDateTo( TimeUtils.convertCalendarToDate( tariff.getDate2() ) );
                // This flag is the only field that marks the entry as personal; the id comes from
                // personal_tariff, not from the contract tariff ids above.
                entry.setPersonal( true );
                result.add( entry );
            }
        }
        return result;
    }

    @Override
    public void close()
    {
    }
}
