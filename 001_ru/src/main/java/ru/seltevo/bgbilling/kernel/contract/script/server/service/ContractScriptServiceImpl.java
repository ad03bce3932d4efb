/*
 * Server side of ContractScriptService. Each call opens a ScriptLogDao over the
 * contract_script_log table for the given contract id, passes the period, title and page to it,
 * and closes it when the call ends. Errors reach the client as BGException.
 */
package ru.seltevo.bgbilling.kernel.contract.script.server.service;

import jakarta.jws.WebService;
import jakarta.xml.ws.Holder;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.script.common.service.ContractScriptService;
import ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScriptLog;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptLogDao;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.contract.script.common.service.ContractScriptService" )
public class ContractScriptServiceImpl
    extends AbstractService
    implements ContractScriptService
{
    @Override
    public List<String> getScriptLogTitleList( int contractId, Period period )
        throws BGException
    {
        // A DAO is created per call and closed by try-with-resources, so no state carries over
        // between calls.
        try( ScriptLogDao dao = new ScriptLogDao( getConnection(), "contract_script_log", contractId ) )
        {
            return dao.titleList( period );
        }
    }

    @Override
    public List<GlobalScriptLog> getScriptLogList( int contractId, Period period, String title, Holder<Page> page )
        throws BGException
    {
        // A client may send no page; a default Page is substituted so the DAO never receives null,
        // and the holder returns that page to the client.
        if( page.value == null )
        {
            page.value = new Page();
        }
        try( ScriptLogDao dao = new ScriptLogDao( getConnection(), "contract_script_log", contractId ) )
        {
            return dao.list( period, title, page.value );
        }
    }
}
