/*
 * SOAP interface for reading contract script logs over a period. It returns either the distinct
 * log titles or a paged list of log entries, optionally filtered by title.
 */
package ru.seltevo.bgbilling.kernel.contract.script.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.ws.Holder;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScriptLog;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

/**
 * Логи скриптов поведения договоров (contractId -1 - всех договоров).
 */
@WebService
public interface ContractScriptService
{
    /**
     * Returns the log titles that occur in the period; use one of them as the title filter of
     * getScriptLogList.
     */
    List<String> getScriptLogTitleList( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "period" ) Period period )
        throws BGException;

    /**
     * page is an in-out parameter: the client sends the page it wants and receives back the Page
     * object as the service leaves it.
     */
    List<GlobalScriptLog> getScriptLogList( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "period" ) Period period,
                                            @WebParam( name = "title" ) String title, @WebParam( name = "page", mode = WebParam.Mode.INOUT ) Holder<Page> page )
        throws BGException;
}
