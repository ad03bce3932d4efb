/*
 * Declares the web service for reading one module's per-contract settings. It offers two calls:
 * the list of keys in use and a paged, filtered search of settings.
 */
package ru.seltevo.bgbilling.kernel.contract.config.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.config.common.bean.ContractModuleConfig;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Просмотр настроек договоров модуля (contract_module_config).
 */
@WebService
public interface ContractModuleConfigService
{
    /**
     * The result comes back as plain strings; any failure arrives as BGException.
     */
    List<String> getKeyList( @WebParam( name = "moduleId" ) int moduleId )
        throws BGException;

    /**
     * Callers must use the WebParam names on the wire. keys narrows the keys searched, sort orders
     * the rows, and page picks the slice returned.
     */
    SearchResult<ContractModuleConfig> searchContractModuleConfig( @WebParam( name = "moduleId" ) int moduleId, @WebParam( name = "contractTitle" ) String contractTitle,
                                                                   @WebParam( name = "keys" ) String[] keys, @WebParam( name = "sort" ) String[] sort,
                                                                   @WebParam( name = "page" ) Page page )
        throws BGException;
}
