/*
 * Web service contract for reading, saving and deleting module services; every call may throw
 * BGException.
 */
package ru.seltevo.bgbilling.kernel.module.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;

/**
 * Веб-сервис услуг модулей.
 */
@WebService
public interface ServiceService
{
    /**
     * Услуги модуля; moduleId=0 - услуги всех модулей.
     */
    List<Service> serviceList( @WebParam( name = "moduleId" ) int moduleId )
        throws BGException;

    /**
     * Saving goes through this single method for the whole bean; there is no separate add method.
     */
    int serviceUpdate( @WebParam( name = "service" ) Service service )
        throws BGException;

    void serviceDelete( @WebParam( name = "id" ) int id )
        throws BGException;
}
