/*
 * Web-service contract for administration calls. Each method may throw BGException, or
 * BGMessageException for errors whose text is meant for the user.
 */
package ru.seltevo.bgbilling.kernel.admin.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.admin.common.bean.FieldNameSQL;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.common.model.IdTitle;

/**
 * Веб-сервис администрирования: договоры по списку кодов или номеров, модули, значения колонки договоров по запросу.
 */
@WebService
public interface AdminService
{
    /**
     * values holds contract codes or, when byTitle is true, contract numbers; matches come back as
     * id and title pairs.
     */
    List<IdTitle> getContractEntries( @WebParam( name = "values" ) String values, @WebParam( name = "byTitle" ) boolean byTitle )
        throws BGException, BGMessageException;

    List<BGModule> getModules()
        throws BGException, BGMessageException;

    /**
     * fieldNameSQL chooses which contract column, ID or TITLE, is returned as strings from the
     * query's rows.
     */
    List<String> getContractEntriesFromSqlQuery( @WebParam( name = "query" ) String query, @WebParam( name = "fieldNameSQL" ) FieldNameSQL fieldNameSQL )
        throws BGException, BGMessageException;
}
