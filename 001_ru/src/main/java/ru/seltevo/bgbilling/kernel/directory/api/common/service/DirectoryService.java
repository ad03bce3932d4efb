/*
 * Remote web service for directories: a client asks for a directory's version by item class and
 * module id to decide whether to reload it, and calls delete and import operations on the address
 * directory. Every operation reports failure as BGException.
 */
package ru.seltevo.bgbilling.kernel.directory.api.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Id;

/**
 * Веб-сервис справочников: версии справочников, удаление и загрузка элементов справочника адресов.
 */
@WebService
public interface DirectoryService
{
    /**
     * The item class and moduleId together pick the directory whose version is returned.
     */
    long getVersion( @WebParam( name = "directoryItemClass" ) Class<? extends Id> directoryItemClass, @WebParam( name = "moduleId" ) int moduleId )
        throws BGException;

    void addressCountryDelete( @WebParam( name = "id" ) int id, @WebParam( name = "flag" ) String flag )
        throws BGException;

    void addressHouseDelete( @WebParam( name = "id" ) int id )
        throws BGException;

    void addressDirectoryDelete( @WebParam( name = "id" ) int id, @WebParam( name = "mode" ) int mode, @WebParam( name = "flag" ) String flag )
        throws BGException;

    void addressImport( @WebParam( name = "mode" ) int mode, @WebParam( name = "id" ) int id, @WebParam( name = "data" ) String data )
        throws BGException;
}
