/*
 * Web service for tariff plans, tariff groups and plan variables; each method opens the matching
 * DAO on the service connection and returns its result. Saving a new plan first creates its tariff
 * tree, and variable list items exist only for the tariff plan type.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.service;

import jakarta.jws.WebService;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffGroup;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVar;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffVarType;
import ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffGroupDao;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffPlanDao;
import ru.seltevo.bgbilling.kernel.tariff.server.bean.TariffVarDao;
import ru.seltevo.common.model.IdTitle;
import seltevo.billing.server.tariff.TariffTreeBuilder;

@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.tariff.common.service.TariffService" )
public class TariffServiceImpl
    extends AbstractService
    implements TariffService
{
    @Override
    public TariffPlan tariffPlanGet( int id )
        throws BGException
    {
        return new TariffPlanDao( getConnection() ).get( id );
    }

    @Override
    public int tariffPlanUpdate( TariffPlan tariffPlan )
        throws BGException
    {
        // A plan with an id below 1 is new. Its tree is created before the insert because the DAO
        // writes tree_id only when inserting. An SQL failure here is wrapped in BGException, and
        // no plan is saved.
        if( tariffPlan.getId() < 1 )
        {
            try
            {
                tariffPlan.setTreeId( new TariffTreeBuilder( getConnection() ).createTree() );
            }
            catch( java.sql.SQLException e )
            {
                throw new BGException( e );
            }
        }
        return new TariffPlanDao( getConnection() ).update( tariffPlan );
    }

    @Override
    public TariffGroup tariffGroupGet( int id )
        throws BGException
    {
        // Null when no group has this id; an id of 0 or less yields the first group by title.
        return new TariffGroupDao( getConnection() ).get( id );
    }

    @Override
    public List<TariffGroup> tariffGroupList()
        throws BGException
    {
        return new TariffGroupDao( getConnection() ).list();
    }

    @Override
    public List<TariffVar> tariffVars( List<Integer> ids, List<Integer> tariffPlanIds )
        throws BGException
    {
        return new TariffVarDao( getConnection() ).list( ids, tariffPlanIds );
    }

    @Override
    public int tariffVarUpdate( TariffVar tariffVar )
        throws BGException
    {
        return new TariffVarDao( getConnection() ).update( tariffVar );
    }

    @Override
    public void tariffVarDelete( int id )
        throws BGException
    {
        // Also removes the variable's values on contract tariffs.
        new TariffVarDao( getConnection() ).delete( id );
    }

    /**
     * Для типа "Тарифный план" - тарифные планы; у других типов списка нет.
     */
    @Override
    public List<IdTitle> tariffVarListItems( int moduleId, String typeCode )
        throws BGException
    {
        List<IdTitle> result = new ArrayList<>();
        // Comparing from the constant side makes a null typeCode give an empty list. For the plan
        // type, each plan becomes an IdTitle of its id and title, in title order.
        if( TariffVarType.TARIFF_PLAN.getCode().equals( typeCode ) )
        {
            new TariffPlanDao( getConnection() ).list().forEach( plan -> result.add( new IdTitle( plan.getId(), plan.getTitle() ) ) );
        }
        return result;
    }
}
