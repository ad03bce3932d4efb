/*
 * Lets a contract's credit limit be lowered by a chosen amount for a number of days. execute sets
 * the page title and JSP and, when getBody is requested, dispatches to the limit form. limit shows
 * the current limit and the contract's limit parameters. On command=lower it checks the sum range,
 * the days range and the lowest allowed resulting limit before calling LimitManager.lowLimit. A
 * BGMessageException goes into the "error" result parameter instead of propagating.
 */
package ru.seltevo.bgbilling.kernel.contract.basic.server.action.web;

import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

import java.math.BigDecimal;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.WebAction;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.WebOperation;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractLimitManager;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitParameters;
import ru.seltevo.bgbilling.kernel.contract.limit.server.bean.LimitManager;

/**
 * Понижение лимита договора абонентом на несколько дней: разрешение и границы - по ContractLimitManager
 * (блоки настроек contract.limit.N), понижение с задачей возврата - LimitManager.lowLimit.
 */
@WebAction(title="Понижение лимита")
public class ActionLimit
    extends AbstractAction
{
    public ActionLimit()
    {
        super( "contract" );
    }

    @Override
    @WebOperation(title = "Основная страница")
    public void execute()
        throws BGException
    {
        setResultParam( "pageTitle", getPageTitle( 0, moduleName ) );
        setResultParam( "jspPage", "contract/limit.jsp" );

        // getBody defaults to false, so without it only the page title and JSP name are set.
        if( req.getBoolean( "getBody", false ) )
        {
            requestDispatcher( moduleName, "limit" );
        }
    }

    /**
     * Текущий лимит и границы понижения; с command=lower - понижение на sum на days дней.
     */
    @WebOperation(title = "Понижение лимита")
    public void limit()
        throws BGException
    {
        Contract contract;
        // The manager is closed right after loading the contract; later steps use only the loaded
        // Contract.
        try( ContractManager contractManager = new ContractManager( con ) )
        {
            contract = contractManager.getContractById( contractId );
        }
        // The current limit is set before anything that can fail, so the form still shows it when
        // a check below reports an error.
        setResultParam( "limit", contract.getBalanceLimit() );
        try
        {
            ContractLimitParameters parameters = new ContractLimitManager( con ).getContractLimitParameters( setup, contractId );
            setResultParam( "limitParameters", parameters );
            if( "lower".equals( req.get( "command" ) ) )
            {
                // A missing sum or days value becomes 0, which then goes through the same range
                // checks as any other value.
                BigDecimal sum = req.getBigDecimal( "sum", BigDecimal.ZERO );
                int days = req.getInt( "days", 0 );
                // Both bounds are inclusive: with a minimum of 10 and a maximum of 100, 10 and 100
                // pass and 9 is rejected.
                if( sum.compareTo( parameters.getMinSumm() ) < 0 || sum.compareTo( parameters.getMaxSumm() ) > 0 )
                {
                    throw new BGMessageException( "Сумма понижения должна быть от " + parameters.getMinSumm() + " до " + parameters.getMaxSumm() );
                }
                if( days < parameters.getMinDays() || days > parameters.getMaxDays() )
                {
                    throw new BGMessageException( "Срок понижения должен быть от " + parameters.getMinDays() + " до " + parameters.getMaxDays() + " дней" );
                }
                // The new limit is the current limit minus the sum: a limit of 0 lowered by 50
                // gives -50, which is rejected if the lowest allowed limit is -30.
                BigDecimal newLimit = contract.getBalanceLimit().subtract( sum );
                if( newLimit.compareTo( parameters.getMinLimit() ) < 0 )
                {
                    throw new BGMessageException( "Лимит не может быть ниже " + parameters.getMinLimit() );
                }
                // This is reached only after all three checks pass.
                new LimitManager( con ).lowLimit( contractId, sum, days );
                // Overwrites the "limit" value set earlier, so after a successful lowering the
                // page shows the new limit.
                setResultParam( "limit", newLimit );
                setResultParam( "status", "ok" );
            }
        }
        catch( BGMessageException e )
        {
            // Only message exceptions are caught; any other BGException propagates, and the form
            // below is not dispatched.
            setResultParam( "error", e.getMessage() );
        }
        // Reached after a successful lowering, after a plain view, and after a caught validation
        // error.
        requestDispatcher( moduleName, "limit_form" );
    }
}
