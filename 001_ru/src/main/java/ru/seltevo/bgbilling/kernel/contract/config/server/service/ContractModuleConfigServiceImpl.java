/*
 * Serves the module-settings web service. Each call opens a ContractModuleConfigDao for the
 * requested module on the connection from AbstractService and delegates to it. The dao is created
 * per call and closed by try-with-resources whether the call returns or throws, so nothing is kept
 * between requests.
 */
package ru.seltevo.bgbilling.kernel.contract.config.server.service;

import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.config.common.bean.ContractModuleConfig;
import ru.seltevo.bgbilling.kernel.contract.config.common.service.ContractModuleConfigService;
import ru.seltevo.bgbilling.kernel.contract.config.server.bean.ContractModuleConfigDao;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.contract.config.common.service.ContractModuleConfigService" )
public class ContractModuleConfigServiceImpl
    extends AbstractService
    implements ContractModuleConfigService
{
    @Override
    public List<String> getKeyList( int moduleId )
        throws BGException
    {
        try( ContractModuleConfigDao dao = new ContractModuleConfigDao( getConnection(), moduleId ) )
        {
            return dao.getKeyList();
        }
    }

    /**
     * moduleId only selects the dao. The other arguments are passed on to search unchanged and are
     * not checked here.
     */
    @Override
    public SearchResult<ContractModuleConfig> searchContractModuleConfig( int moduleId, String contractTitle, String[] keys, String[] sort, Page page )
        throws BGException
    {
        try( ContractModuleConfigDao dao = new ContractModuleConfigDao( getConnection(), moduleId ) )
        {
            return dao.search( contractTitle, keys, sort, page );
        }
    }
}
