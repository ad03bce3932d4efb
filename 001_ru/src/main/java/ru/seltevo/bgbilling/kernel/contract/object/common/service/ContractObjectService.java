/*
 * Declares the SOAP contract for the objects attached to a contract. It lists them, runs a paged
 * search filtered by title and type, reads one, saves, deletes, clones and reorders. It also
 * fetches an object's parameter rows as ContractObjectParameterDTO. List and search calls are
 * keyed by contract id; the calls on a single object are keyed by object id.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.common.dto.ContractObjectParameterDTO;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Веб-сервис объектов договоров.
 */
@WebService
public interface ContractObjectService
{
    List<ContractObject> contractObjectList( @WebParam( name = "contractId" ) int contractId )
        throws BGException;

    /**
     * Restricted to one contract; filterTitle and filterType narrow the rows, and page selects
     * which part of the result comes back.
     */
    SearchResult<ContractObject> contractObjectTable( @WebParam( name = "contractId" ) int contractId, @WebParam( name = "filterTitle" ) String filterTitle,
                                                      @WebParam( name = "filterType" ) int filterType, @WebParam( name = "page" ) Page page )
        throws BGException;

    ContractObject contractObjectGetById( @WebParam( name = "objectId" ) int objectId )
        throws BGException;

    /**
     * Takes the whole object and returns an int.
     */
    int contractObjectUpdate( @WebParam( name = "contractObject" ) ContractObject contractObject )
        throws BGException;

    void contractObjectDelete( @WebParam( name = "objectId" ) int objectId )
        throws BGException;

    void contractObjectClone( @WebParam( name = "objectId" ) int objectId, @WebParam( name = "clonePeriod" ) boolean clonePeriod )
        throws BGException;

    void contractObjectOrder( @WebParam( name = "objectId" ) int objectId, @WebParam( name = "up" ) boolean up )
        throws BGException;

    /**
     * Only this method declares BGMessageException in addition to BGException.
     */
    List<ContractObjectParameterDTO> contractObjectParameters( @WebParam( name = "objectId" ) int objectId )
        throws BGException, BGMessageException;
}
