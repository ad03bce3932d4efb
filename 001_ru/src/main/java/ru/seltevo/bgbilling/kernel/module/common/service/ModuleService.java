/*
 * Web service contract for listing module instances and installed components, and for adding,
 * changing and removing module instances; any call may fail with BGException.
 */
package ru.seltevo.bgbilling.kernel.module.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;

/**
 * Веб-сервис модулей: экземпляры модулей и установленные компоненты.
 */
@WebService
public interface ModuleService
{
    List<BGModule> moduleList()
        throws BGException;

    List<BGInstalledModule> installedModuleList()
        throws BGException;

    /**
     * Plugins come back as BGInstalledModule beans, the same type as modules.
     */
    List<BGInstalledModule> installedPluginList()
        throws BGException;

    int moduleAdd( @WebParam( name = "name" ) String name, @WebParam( name = "title" ) String title )
        throws BGException;

    /**
     * Takes the whole BGModule bean rather than separate fields.
     */
    void moduleUpdate( @WebParam( name = "module" ) BGModule module )
        throws BGException;

    void moduleDelete( @WebParam( name = "id" ) int id )
        throws BGException;
}
