/*
 * Exercises two tariff rules without a server. The first test puts three options into a map:
 * option 2 requires option 1, and option 3 is incompatible with it. It wires the map into
 * Tied.Utils through a resolver that looks options up by id, and through a Ranger whose range for
 * each subscription runs from its start time to its end time. It then checks adding, closing and
 * removing subscriptions against one base subscription. The second test runs
 * MonthModeCostTariffTreeNode with a cost of 300 under several type values and reads the cost the
 * node writes into NPayServiceCost.
 */
package ru.seltevo.bgbilling.kernel.tariff;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.ContractTariffOption;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import ru.seltevo.bgbilling.kernel.tariff.server.tree.npay.MonthModeCostTariffTreeNode;
import ru.seltevo.bgbilling.modules.npay.server.tariff.NPayServiceCost;
import ru.seltevo.bgbilling.modules.npay.server.tariff.NPayTariffContext;
import ru.seltevo.bgbilling.modules.npay.server.tariff.NPayTariffRequest;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.model.Tied;
import ru.seltevo.common.util.Ranger;

/**
 * Rules under the tariff jobs: required and incompatible options over periods; the month cost of the 30/30 modes.
 */
public class TariffRulesTest
{
    /**
     * Builds an option whose title is derived from its id; the required and incompatible id lists
     * are stored as given.
     */
    private static TariffOption option( int id, List<Integer> depends, List<Integer> incompatible )
    {
        TariffOption option = new TariffOption( "О" + id );
        option.setId( id );
        option.setDependIds( depends );
        option.setIncompatibleIds( incompatible );
        return option;
    }

    /**
     * All subscriptions fall in one fixed month, and dayFrom and dayTo are days of that month; a
     * null dayTo leaves timeTo null, so the range has no end.
     */
    private static ContractTariffOption subscription( int id, int optionId, int dayFrom, Integer dayTo )
    {
        ContractTariffOption result = new ContractTariffOption();
        result.setId( id );
        result.setOptionId( optionId );
        result.setTimeFrom( new GregorianCalendar( 2026, Calendar.MARCH, dayFrom ).getTime() );
        result.setTimeTo( dayTo != null ? new GregorianCalendar( 2026, Calendar.MARCH, dayTo ).getTime() : null );
        return result;
    }

    @Test
    void requiredAndIncompatibleOptions()
        throws Exception
    {
        // 2 needs 1; 3 is incompatible with 1
        Map<Integer, TariffOption> options = Map.of( 1, option( 1, List.of(), List.of() ), 2, option( 2, List.of( 1 ), List.of() ),
                                                     3, option( 3, List.of(), List.of( 1 ) ) );
        // All three resolve methods read the same map, so an option id missing from the map
        // resolves to null.
        Tied.Utils<ContractTariffOption, TariffOption> utils = new Tied.Utils<>( new Tied.TieResolver<ContractTariffOption, TariffOption>()
        {
            @Override
            public TariffOption resolve( ContractTariffOption t )
            {
                return options.get( t.getOptionId() );
            }

            @Override
            public int resolveId( ContractTariffOption t )
            {
                return t.getOptionId();
            }

            @Override
            public TariffOption resolve( Integer id )
            {
                return options.get( id );
            }
        }, new Ranger<ContractTariffOption, Date>()
        {
            @Override
            public Date getMinValue( ContractTariffOption r )
            {
                return r.getTimeFrom();
            }

            @Override
            public Date getMaxValue( ContractTariffOption r )
            {
                return r.getTimeTo();
            }
        } );
        // The base is option 1 on days 10 to 20; every add, close and remove check below runs
        // against this one subscription.
        ContractTariffOption base = subscription( 1, 1, 10, 20 );

        // Option 2 on days 12 to 18 lies wholly inside the base's days 10 to 20, so its
        // requirement is met throughout. The last argument is the Calendar field MILLISECOND,
        // passed the same way to every check.
        assertDoesNotThrow( () -> utils.checkAdd( List.of( base ), subscription( 0, 2, 12, 18 ), Calendar.MILLISECOND ) );
        // Days 12 to 25 run five days past the base's end on day 20, so the check throws, and the
        // exception lists exactly one unmet requirement.
        Tied.TieUnresolvedException e = assertThrows( Tied.TieUnresolvedException.class,
                                                      () -> utils.checkAdd( List.of( base ), subscription( 0, 2, 12, 25 ), Calendar.MILLISECOND ) );
        assertEquals( 1, e.getDependsUnresolved().size(), "1 ends before 2 does" );
        // Option 3 excludes option 1, and an open range starting on day 19 overlaps the base on
        // days 19 and 20.
        assertThrows( Tied.TieUnresolvedException.class, () -> utils.checkAdd( List.of( base ), subscription( 0, 3, 19, null ), Calendar.MILLISECOND ) );
        // Starting on day 21 begins after the base's last day, so the two never overlap.
        assertDoesNotThrow( () -> utils.checkAdd( List.of( base ), subscription( 0, 3, 21, null ), Calendar.MILLISECOND ) );

        // 1 can't be closed on the 15th while 2 runs to the 18th
        ContractTariffOption dependent = subscription( 2, 2, 12, 18 );
        // This subscription shares id 1 with the base, so it stands for the base itself with a new
        // end on day 15; that end is also passed as the close time.
        ContractTariffOption closed = subscription( 1, 1, 10, 15 );
        assertThrows( Tied.TieUnresolvedException.class, () -> utils.checkClose( List.of( base, dependent ), closed, closed.getTimeTo(), Calendar.MILLISECOND ) );
        // Removing the base outright leaves option 2 on days 12 to 18 with no option 1 at all.
        assertThrows( Tied.TieUnresolvedException.class, () -> utils.checkRemove( List.of( base, dependent ), base, Calendar.MILLISECOND ) );
    }

    /**
     * The request is fixed on the 15th of a 30-day month, with a 10-day accounting period. It is
     * built with a null first argument and an empty list, and tariffDateFrom is set only when
     * tariffFromDay is given. The node gets cost 300 and the given type, and the result is
     * whatever cost it stored.
     */
    private static BigDecimal monthCost( int type, Integer tariffFromDay )
    {
        Calendar day = new GregorianCalendar( 2026, Calendar.APRIL, 15 );
        NPayServiceCost cost = new NPayServiceCost();
        cost.setAccountingPeriodDays( 10 );
        NPayTariffRequest request = new NPayTariffRequest( null, 1, day, cost, List.of() );
        request.tariffDateFrom = tariffFromDay != null ? new GregorianCalendar( 2026, Calendar.APRIL, tariffFromDay ) : null;
        new MonthModeCostTariffTreeNode( 1, new ParameterMap( Map.of( "cost", "300", "type", String.valueOf( type ) ) ) )
            .execute( request, new NPayTariffContext( day ) );
        return cost.getCost();
    }

    @Test
    void monthCostByMode()
    {
        // Checked with compareTo so that a result such as 300.00 still matches 300, which
        // BigDecimal.equals would reject on scale.
        assertEquals( 0, new BigDecimal( 300 ).compareTo( monthCost( 0, null ) ), "7/7: the whole month" );
        // Type 1 charges 300 × 10 / 30 = 100, matching the 10-day accounting period.
        assertEquals( 0, new BigDecimal( 100 ).compareTo( monthCost( 1, null ) ), "30/30: 10 of 30 days" );
        // With the tariff starting on the 11th, days 11 to 30 make 20 of 30 days, and 300 × 20 /
        // 30 = 200.
        assertEquals( 0, new BigDecimal( 200 ).compareTo( monthCost( 4, 11 ) ), "30/30 of the tariff: from the 11th, 20 of 30 days" );
        // Type 2 yields zero because the request carries an empty list.
        assertEquals( 0, BigDecimal.ZERO.compareTo( monthCost( 2, null ) ), "by amounts without amounts" );
    }
}
