package seltevo.billing.server;

import java.sql.Connection;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;

/**
 * Модуль, выполняющий действия при старте сервера; класс &lt;пакет сервера модуля&gt;.Module.
 */
public interface ApplicationModule
{
    public void start( Connection con, BGModule module )
        throws BGException;
}
