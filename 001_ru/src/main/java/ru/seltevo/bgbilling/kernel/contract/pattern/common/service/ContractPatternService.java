/*
 * Web service contract for the named number counters used in contract title patterns: list them,
 * save one, and delete one by id.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractPatternNamedNumber;

/**
 * Именованные счётчики номеров для шаблонов договоров.
 */
@WebService
public interface ContractPatternService
{
    List<ContractPatternNamedNumber> numedNumberPatternList()
        throws BGException;

    /**
     * Новый (код 0) или изменённый счётчик.
     */
    void updateNamedNumber( @WebParam( name = "namedNumber" ) ContractPatternNamedNumber namedNumber )
        throws BGException;

    /**
     * WebParam names set the parameter names in the service contract, so renaming the Java
     * parameter does not change what clients send.
     */
    void deleteNamedNumber( @WebParam( name = "id" ) int id )
        throws BGException;
}
