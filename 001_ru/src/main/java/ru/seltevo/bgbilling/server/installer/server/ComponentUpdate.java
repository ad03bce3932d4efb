/*
 * Logs at startup the kernel version, then the name, type and version of each installed module
 * from ModuleCache. The constructor does all the work.
 */
package ru.seltevo.bgbilling.server.installer.server;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.common.VersionInfo;

/**
 * Сверка версий компонентов при старте: версия ядра и установленных компонентов пишутся в лог.
 */
public class ComponentUpdate
{
    private static final Logger logger = LogManager.getLogger();

    public ComponentUpdate( Setup setup )
    {
        VersionInfo kernel = VersionInfo.getVersionInfo( "kernel" );
        // When no version info is found for the kernel, ??? is logged in place of the version.
        logger.info( "Kernel ver. " + (kernel != null ? kernel.getVersionString() : "???") );
        for( BGInstalledModule module : ModuleCache.getInstance().getInstalledModulesList() )
        {
            logger.info( "Component " + module.getName() + " (" + module.getType() + ") ver. " + module.getVersion() );
        }
    }
}
