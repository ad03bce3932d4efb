package ru.seltevo.bgbilling.kernel.directory.api.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Веб-сервис справочников (методы, которые вызывает клиент).
 */
@WebService
public interface DirectoryService
{
    void addressCountryDelete( @WebParam(name = "id") int id, @WebParam(name = "flag") String flag )
        throws BGException;

    void addressHouseDelete( @WebParam(name = "id") int id )
        throws BGException;

    void addressDirectoryDelete( @WebParam(name = "id") int id, @WebParam(name = "mode") int mode, @WebParam(name = "flag") String flag )
        throws BGException;

    void addressImport( @WebParam(name = "mode") int mode, @WebParam(name = "id") int id, @WebParam(name = "data") String data )
        throws BGException;
}
