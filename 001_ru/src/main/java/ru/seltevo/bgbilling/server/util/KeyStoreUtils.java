/*
 * Locates the server keystore at data/keystore under the server home. It also checks whether the
 * store holds trusted certificate entries rather than only private key entries.
 */
package ru.seltevo.bgbilling.server.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Collections;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Хранилище ключей сервера для HTTPS: data/keystore.
 */
public class KeyStoreUtils
{
    private static final Logger logger = LogManager.getLogger();

    public static File getKeyStoreFile()
    {
        return new File( ServerUtils.getServerHome(), "data" + File.separator + "keystore" );
    }

    /**
     * Есть ли в хранилище открытые сертификаты (тогда оно служит и хранилищем доверенных).
     */
    public static boolean checkTrustStoreNotEmpty( String password )
    {
        try( InputStream is = new FileInputStream( getKeyStoreFile() ) )
        {
            KeyStore keyStore = KeyStore.getInstance( KeyStore.getDefaultType() );
            // The keystore type is the JVM default. The password must match, or load fails.
            keyStore.load( is, password.toCharArray() );
            for( String alias : Collections.list( keyStore.aliases() ) )
            {
                // Only trusted certificate entries count; a store holding just private keys with
                // their chains returns false.
                if( keyStore.isCertificateEntry( alias ) )
                {
                    return true;
                }
            }
        }
        catch( Exception e )
        {
            // Any failure, such as a missing file or a wrong password, is logged and gives false.
            logger.error( e.getMessage(), e );
        }
        return false;
    }
}
