/*
 * Thin web-service layer over ModuleConfigDao, using the connection and user id provided by
 * AbstractService. Each call opens a DAO, runs one operation and closes it; close() of the DAO
 * does nothing.
 */
package ru.seltevo.bgbilling.kernel.config.server.service;

import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.config.common.bean.ConfigData;
import ru.seltevo.bgbilling.kernel.config.common.service.ConfigService;
import ru.seltevo.bgbilling.kernel.config.server.bean.ModuleConfigDao;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.config.common.service.ConfigService")
public class ConfigServiceImpl
    extends AbstractService
    implements ConfigService
{
    @Override
    public List<ConfigData> getModuleConfigList( int moduleId )
        throws BGException
    {
        try( ModuleConfigDao dao = new ModuleConfigDao( getConnection() ) )
        {
            return dao.list( moduleId );
        }
    }

    @Override
    public ConfigData moduleConfigGet( int id )
        throws BGException
    {
        try( ModuleConfigDao dao = new ModuleConfigDao( getConnection() ) )
        {
            ConfigData data = dao.get( id );
            if( data == null )
            {
                // Turns the DAO's null for an unknown id into a message exception for the client.
                throw new BGMessageException( "Конфигурация не найдена" );
            }
            return data;
        }
    }

    @Override
    public void moduleConfigUpdate( int moduleId, ConfigData config )
        throws BGException
    {
        try( ModuleConfigDao dao = new ModuleConfigDao( getConnection() ) )
        {
            // Overwrites the module id on the caller's object, so the version is saved under the
            // module named in the call.
            config.setModuleId( moduleId );
            // Records the current service user as the author of the edit.
            dao.update( config, userId );
        }
    }

    @Override
    public void moduleConfigDelete( int moduleId, int id )
        throws BGException
    {
        try( ModuleConfigDao dao = new ModuleConfigDao( getConnection() ) )
        {
            // Scoped by module: an id belonging to another module deletes nothing.
            dao.delete( moduleId, id );
        }
    }

    @Override
    public void activeModuleConfigSet( int moduleId, int id )
        throws BGException
    {
        try( ModuleConfigDao dao = new ModuleConfigDao( getConnection() ) )
        {
            dao.setActive( moduleId, id );
        }
    }
}
