package ru.seltevo.bgbilling.kernel.admin.license.server.service;

import jakarta.jws.WebService;

import org.json.JSONObject;

import ru.seltevo.bgbilling.kernel.admin.license.common.service.LicenseService;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import seltevo.billing.common.VersionInfo;

/**
 * Сведения о программе: версии сервера и клиента (одна сборка) и то, что лицензия не подтверждена
 * (её проверяет только задача проверки лицензии на сервере лицензий).
 */
@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.admin.license.common.service.LicenseService" )
public class LicenseServiceImpl
    extends AbstractService
    implements LicenseService
{
    @Override
    public String aboutGet()
    {
        VersionInfo versionInfo = VersionInfo.getVersionInfo( "kernel" );
        String version = versionInfo != null ? versionInfo.getVersionString() : "неизвестна";
        JSONObject result = new JSONObject();
        result.put( "server", new JSONObject().put( "versionstring", version ) );
        result.put( "client", new JSONObject().put( "versionstring", version ) );
        result.put( "license", new JSONObject().put( "confirmed", false ).put( "text", "Лицензия не подтверждена" ) );
        return result.toString();
    }
}
