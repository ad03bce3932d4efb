/*
 * Builds, once per process, the list of client jar names and sizes from the server's lib/client
 * directory, which the client compares with its own jars. Later calls return the same cached list
 * object, for example with entries such as a.jar:1024.
 */
package ru.seltevo.bgbilling.kernel.update.server;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Библиотеки клиента (каталог lib/client сервера), которые клиент сверяет со своими.
 */
public class LibInfoUtil
{
    /**
     * Filled on the first call and never rebuilt, so jars added afterwards are not listed while
     * the process runs.
     */
    private static List<String> clientLibInfos;

    /**
     * Имена и размеры jar-файлов клиента: "имя:размер".
     */
    public static synchronized List<String> getClientLibInfos()
    {
        if( clientLibInfos == null )
        {
            clientLibInfos = new ArrayList<>();
            File[] files = new File( ServerUtils.getServerHome(), "lib" + File.separator + "client" ).listFiles( ( dir, name ) -> name.endsWith( ".jar" ) );
            // listFiles gives null when the directory is missing or unreadable; the empty list is
            // then cached.
            if( files != null )
            {
                Arrays.sort( files );
                for( File file : files )
                {
                    clientLibInfos.add( file.getName() + ":" + file.length() );
                }
            }
        }
        return clientLibInfos;
    }
}
