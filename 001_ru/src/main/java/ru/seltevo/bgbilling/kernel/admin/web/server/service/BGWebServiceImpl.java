package ru.seltevo.bgbilling.kernel.admin.web.server.service;

import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.admin.web.common.bean.WebMenu;
import ru.seltevo.bgbilling.kernel.admin.web.common.service.BGWebService;
import ru.seltevo.bgbilling.kernel.admin.web.server.bean.WebMenuDao;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;

@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.admin.web.common.service.BGWebService" )
public class BGWebServiceImpl
    extends AbstractService
    implements BGWebService
{
    @Override
    public List<WebMenu> webMenuList( boolean withDefault )
        throws BGException
    {
        try( WebMenuDao dao = new WebMenuDao( getConnection() ) )
        {
            List<WebMenu> result = dao.list();
            if( withDefault )
            {
                result.add( 0, new WebMenu( -1, "По умолчанию" ) );
            }
            return result;
        }
    }
}
