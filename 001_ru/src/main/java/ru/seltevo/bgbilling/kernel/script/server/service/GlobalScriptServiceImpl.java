/*
 * Web service endpoint for the global script log: each call opens a ScriptLogDao on
 * global_script_log with contract id 0, so no cid condition is applied, and returns its result,
 * letting BGException pass through.
 */
package ru.seltevo.bgbilling.kernel.script.server.service;

import jakarta.jws.WebService;
import jakarta.xml.ws.Holder;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScriptLog;
import ru.seltevo.bgbilling.kernel.script.common.service.GlobalScriptService;
import ru.seltevo.bgbilling.kernel.script.server.bean.ScriptLogDao;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.script.common.service.GlobalScriptService" )
public class GlobalScriptServiceImpl
    extends AbstractService
    implements GlobalScriptService
{
    @Override
    public List<String> getScriptLogTitleList( Period period )
        throws BGException
    {
        try( ScriptLogDao dao = new ScriptLogDao( getConnection(), "global_script_log", 0 ) )
        {
            return dao.titleList( period );
        }
    }

    @Override
    public List<GlobalScriptLog> getGlobalScriptLogList( Period period, String title, Holder<Page> page )
        throws BGException
    {
        // The page travels in and out through the Holder; a caller that sends none gets a default
        // Page, which list then fills with the total record count for the response.
        if( page.value == null )
        {
            page.value = new Page();
        }
        try( ScriptLogDao dao = new ScriptLogDao( getConnection(), "global_script_log", 0 ) )
        {
            return dao.list( period, title, page.value );
        }
    }
}
