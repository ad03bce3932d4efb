package ru.seltevo.bgbilling.kernel.base.converters;

import java.sql.Connection;

/**
 * Преобразование данных, выполняемое при каждом старте сервера. Классы этого пакета,
 * реализующие интерфейс, запускаются по очереди.
 */
public interface BGConverter
{
    public void runConverter( Connection con )
        throws Exception;
}
