/*
 * Web-service contract for module configuration versions: list, fetch, save, delete and activate.
 * Each parameter is named through @WebParam, and ServerContext.getServiceImplClass maps this
 * interface to its server implementation by package and name.
 */
package ru.seltevo.bgbilling.kernel.config.common.service;

import java.util.List;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.config.common.bean.ConfigData;

/**
 * Веб-сервис конфигураций модулей.
 */
@WebService
public interface ConfigService
{
    List<ConfigData> getModuleConfigList( @WebParam(name = "moduleId") int moduleId )
        throws BGException;

    /**
     * The implementation throws a message exception for an unknown id instead of returning null.
     */
    ConfigData moduleConfigGet( @WebParam(name = "id") int id )
        throws BGException;

    /**
     * The moduleId argument replaces the module id inside configData. An id <= 0 creates a new
     * version.
     */
    void moduleConfigUpdate( @WebParam(name = "moduleId") int moduleId, @WebParam(name = "configData") ConfigData configData )
        throws BGException;

    /**
     * Both ids must match for a row to be removed.
     */
    void moduleConfigDelete( @WebParam(name = "moduleId") int moduleId, @WebParam(name = "id") int id )
        throws BGException;

    void activeModuleConfigSet( @WebParam(name = "moduleId") int moduleId, @WebParam(name = "id") int id )
        throws BGException;
}
