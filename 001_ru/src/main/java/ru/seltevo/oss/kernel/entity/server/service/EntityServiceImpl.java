package ru.seltevo.oss.kernel.entity.server.service;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.directory.api.server.ServerDirectoryFactory;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;
import ru.seltevo.oss.kernel.entity.common.service.EntityService;

@WebService( endpointInterface = "ru.seltevo.oss.kernel.entity.common.service.EntityService" )
public class EntityServiceImpl
    extends AbstractService
    implements EntityService
{
    @Override
    public EntitySpec entitySpecGet( int entitySpecId )
        throws BGException
    {
        return ServerDirectoryFactory.getDirectory( EntitySpec.class, 0, getConnection() ).get( entitySpecId );
    }
}
