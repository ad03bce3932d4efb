package ru.seltevo.bgbilling.kernel.plugin.server.inpoint;

import java.sql.Connection;

import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Точка входа плагина: почтовый индекс дома (null или "" - не известен).
 */
public interface GetIndexPoint
{
    public String getIndex( Connection con, Logger logger, int streetId, int house, String corp )
        throws BGException;
}
