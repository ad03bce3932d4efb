package ru.seltevo.bgbilling.kernel.script.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;
import jakarta.xml.ws.Holder;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.script.common.bean.GlobalScriptLog;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

/**
 * Логи глобальных скриптов.
 */
@WebService
public interface GlobalScriptService
{
    /**
     * Названия скриптов с записями лога за период.
     */
    List<String> getScriptLogTitleList( @WebParam( name = "period" ) Period period )
        throws BGException;

    /**
     * Страница записей лога за период (title null - всех скриптов), новые первыми.
     */
    List<GlobalScriptLog> getGlobalScriptLogList( @WebParam( name = "period" ) Period period, @WebParam( name = "title" ) String title,
                                                  @WebParam( name = "page", mode = WebParam.Mode.INOUT ) Holder<Page> page )
        throws BGException;
}
