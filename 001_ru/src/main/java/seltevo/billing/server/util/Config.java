package seltevo.billing.server.util;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;

/**
 * Разобранные настройки модуля; создаются один раз на модуль и класс через Setup.getConfig
 * конструктором (int mid, ParameterMap moduleSetup, Setup serverSetup).
 */
public abstract class Config
{
    protected final int moduleId;

    protected Config( int moduleId, ParameterMap moduleSetup, Setup serverSetup )
    {
        this.moduleId = moduleId;
    }
}
