/*
 * Handles the contract password screen: execute sets the page and title and renders the body only
 * when getBody is set, log lists recent password changes, and password changes the password from a
 * form. password passes both submitted fields to ContractDao.updatePassword, and only when that
 * returns true does it write a log entry and report status ok. A BGException is shown as the error
 * instead.
 */
package ru.seltevo.bgbilling.kernel.contract.basic.server.action.web;

import java.util.Arrays;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.web.action.AbstractAction;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPasswordLogItem;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractDao;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractPasswordLogDao;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

public class ActionPassword
    extends AbstractAction
{
    public ActionPassword()
    {
        super( "contract" );
    }

    @Override
    public void execute()
        throws BGException
    {
        setResultParam( "pageTitle", getPageTitle( 4, moduleName ) );
        setResultParam( "jspPage", "contract/password.jsp" );

        if( req.getBoolean( "getBody", false ) )
            requestDispatcher( moduleName, "password" );
    }

    public void log()
        throws BGException
    {
        try( ContractPasswordLogDao contractPasswordLogDao = new ContractPasswordLogDao( con ) )
        {
            SearchResult<ContractPasswordLogItem> searchResult = new SearchResult<>();

            // Only the first page of 15 entries is fetched, newest first by the dt:DESC order.
            searchResult.setPage( new Page( 1, 15 ) );

            contractPasswordLogDao.searchContractPasswordLogItemByContractId( searchResult, contractId, Arrays.asList( "dt:DESC" ) );

            setResultParam( "logList", searchResult.getList() );
            setResultParam( "userMap", UserMap.getMap() );
        }
        requestDispatcher( moduleName, "password_log" );
    }

    public void password()
        throws BGException
    {
        String pswd1 = context.getRequest().getParameter( "pswd1" );
        String pswd2 = context.getRequest().getParameter( "pswd2" );

        // If either field is missing nothing is changed, and the form is shown again with no
        // status or error.
        if( pswd1 != null && pswd2 != null )
        {
            try( ContractDao contractDao = new ContractDao( con, userId ); ContractPasswordLogDao contractPasswordLogDao = new ContractPasswordLogDao( con ) )
            {
                if(contractDao.updatePassword( contractId, pswd1, pswd2, false ))
                {
                    // The log entry stores the current time, the contract and user id -1, not the
                    // acting userId.
                    contractPasswordLogDao.addContractPasswordLogItem( ContractPasswordLogItem.builder()
                            .setDatetime( new Date() )
                            .setContractId( contractId )
                            .setUserId( -1 )
                            .build() );
                    setResultParam( "status", "ok" );
                }
            }
            catch( BGException e )
            {
                // Only BGException is caught; its message goes to the form as error.
                setResultParam( "error", e.getMessage() );
            }
        }
        // The form view is dispatched on every path, with status, error or neither set.
        requestDispatcher( moduleName, "password_form" );
    }
}
