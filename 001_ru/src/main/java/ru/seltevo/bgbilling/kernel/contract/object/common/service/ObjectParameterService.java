/*
 * Declares the SOAP contract for contract-object parameter descriptions. It can search them (the
 * search takes no filter arguments), get one by id, save one, and delete one by id. The
 * ContractObjectParam it exchanges is the type ObjectUtils converts to and from the server's
 * ObjectParam.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObjectParam;
import ru.seltevo.common.model.SearchResult;

/**
 * Веб-сервис описаний параметров объектов договоров.
 */
@WebService
public interface ObjectParameterService
{
    SearchResult<ContractObjectParam> searchObjectParam()
        throws BGException;

    ContractObjectParam getObjectParam( @WebParam( name = "parameterId" ) int parameterId )
        throws BGException;

    void updateObjectParam( @WebParam( name = "contractObjectParam" ) ContractObjectParam contractObjectParam )
        throws BGException;

    void deleteObjectParam( @WebParam( name = "id" ) int id )
        throws BGException;
}
