/*
 * Declares the SOAP contract for reading and writing contract-object parameter values of each
 * kind: address, list, text, flag and date. Update methods take the contract id plus a typed
 * EntityAttr whose entityId carries the object id. Reads, the delete and the history calls take
 * the object id and parameter id directly. The history calls also take a parameter type number.
 * Every method declares both BGException and BGMessageException.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ParameterHistoryEntry;
import ru.seltevo.oss.kernel.entity.common.bean.AddressStruct;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;

/**
 * Веб-сервис значений параметров объектов договоров (код объекта - entityId значения).
 */
@WebService
public interface ContractObjectParameterService
{
    /**
     * The object id is not a separate argument here; it travels inside entityAttrAddress, while
     * contractId names the owning contract.
     */
    void addressParameterValueUpdate( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "entityAttrAddress" ) EntityAttrAddress entityAttrAddress )
        throws BGException, BGMessageException;

    /**
     * Unlike the address update, this is keyed by object id and parameter id, with no contract id.
     */
    void addressParameterValueDelete( @WebParam( name = "objectId" ) int objectId, @WebParam( name = "parameterId" ) int parameterId )
        throws BGException, BGMessageException;

    /**
     * The object id is carried inside entityAttrList, as in the other update methods.
     */
    void listParameterValueUpdate( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "entityAttrList" ) EntityAttrList entityAttrList )
        throws BGException, BGMessageException;

    /**
     * Код значения параметра-списка объекта (0 - не задано).
     */
    int getListParameterValue( @WebParam( name = "objectId" ) int objectId, @WebParam( name = "parameterId" ) int parameterId )
        throws BGException, BGMessageException;

    /**
     * Read by object id and parameter id, and returned as an AddressStruct rather than an
     * EntityAttr.
     */
    AddressStruct getAddressParameterValue( @WebParam( name = "objectId" ) int objectId, @WebParam( name = "parameterId" ) int parameterId )
        throws BGException, BGMessageException;

    void textParameterValueUpdate( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "entityAttrText" ) EntityAttrText entityAttrText )
        throws BGException, BGMessageException;

    void flagParameterValueUpdate( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "entityAttrBoolean" ) EntityAttrBoolean entityAttrBoolean )
        throws BGException, BGMessageException;

    void dateParameterValueUpdate( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "entityAttrDate" ) EntityAttrDate entityAttrDate )
        throws BGException, BGMessageException;

    /**
     * Takes the parameter type number on top of object id and parameter id, and returns the
     * entries as ParameterHistoryEntry beans.
     */
    List<ParameterHistoryEntry> getParameterHistory( @WebParam( name = "objectId" ) int objectId, @WebParam( name = "parameterId" ) int parameterId,
                                                     @WebParam( name = "parameterType" ) int parameterType )
        throws BGException, BGMessageException;

    /**
     * Uses the same three-part key as getParameterHistory.
     */
    void clearParameterHistory( @WebParam( name = "objectId" ) int objectId, @WebParam( name = "parameterId" ) int parameterId,
                                @WebParam( name = "parameterType" ) int parameterType )
        throws BGException, BGMessageException;
}
