/*
 * Exposes the contract loader as a web service. One method returns id-title pairs of contract
 * patterns, read through the inherited connection. The other creates a LoaderUtil implementation
 * from a class name, passes it the raw data and configuration text, and returns whatever string
 * that utility produces.
 */
package ru.seltevo.bgbilling.kernel.contract.loader.server.service;

import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.contract.loader.common.service.LoaderService;
import ru.seltevo.bgbilling.kernel.contract.loader.server.bean.LoaderUtil;
import ru.seltevo.bgbilling.kernel.contract.pattern.server.bean.ContractPatternManager;
import ru.seltevo.common.model.IdTitle;

@WebService( endpointInterface="ru.seltevo.bgbilling.kernel.contract.loader.common.service.LoaderService" )
public class LoaderServiceImpl extends AbstractService implements LoaderService
{
    @Override
    public List<IdTitle> getContractPatternList() throws BGException, BGMessageException
    {
        ContractPatternManager contractPatternManager = new ContractPatternManager( getConnection() );
        return contractPatternManager.getPatternTitleList();
    }

    @Override
    public String doUtil( String className, String data, String config ) throws BGException, BGMessageException
    {
        LoaderUtil loaderUtil = null;
        try
        {
            // The class must load, must be a LoaderUtil subtype and must have a public no-argument
            // constructor. Any failure here is wrapped in BGException, so the null check below is
            // never reached with a null instance.
            loaderUtil = Class.forName( className ).asSubclass( LoaderUtil.class ).newInstance();
        }
        catch( Exception e )
        {
            e.printStackTrace();
            throw new BGException( e );
        }

        String result = null;
        if( loaderUtil != null )
        {
            result = loaderUtil.execute( data, config );
        }

        return result;
    }

}
