/*
 * Configures log4j2 from dir/log4j2.xml when that file exists; otherwise the call does nothing and
 * logging keeps its current setup.
 */
package ru.seltevo.common.logging;

import java.io.File;

import org.apache.logging.log4j.core.config.Configurator;

/**
 * Настройка log4j2 из файла log4j2.xml указанного каталога.
 */
public class Log4j2
{
    public static void init( String dir )
    {
        File file = new File( dir, "log4j2.xml" );
        if( file.exists() )
        {
            Configurator.initialize( null, file.getAbsolutePath() );
        }
    }
}
