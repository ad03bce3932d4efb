package ru.seltevo.bgbilling.kernel.contract.object.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;

/**
 * Веб-сервис значений параметров объектов договоров (код объекта - entityId значения).
 */
@WebService
public interface ContractObjectParameterService
{
    void addressParameterValueUpdate( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "entityAttrAddress" ) EntityAttrAddress entityAttrAddress )
        throws BGException, BGMessageException;

    void addressParameterValueDelete( @WebParam( name = "objectId" ) int objectId, @WebParam( name = "parameterId" ) int parameterId )
        throws BGException, BGMessageException;

    void listParameterValueUpdate( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "entityAttrList" ) EntityAttrList entityAttrList )
        throws BGException, BGMessageException;

    /**
     * Код значения параметра-списка объекта (0 - не задано).
     */
    int getListParameterValue( @WebParam( name = "objectId" ) int objectId, @WebParam( name = "parameterId" ) int parameterId )
        throws BGException, BGMessageException;
}
