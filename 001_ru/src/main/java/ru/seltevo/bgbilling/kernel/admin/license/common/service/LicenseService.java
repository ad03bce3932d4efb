package ru.seltevo.bgbilling.kernel.admin.license.common.service;

import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Веб-сервис сведений о программе и лицензии.
 */
@WebService
public interface LicenseService
{
    /**
     * Сведения о сервере в JSON: server.versionstring, client.versionstring, license.
     */
    String aboutGet()
        throws BGException;
}
