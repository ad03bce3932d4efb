package ru.seltevo.bgbilling.server.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.Collections;

/**
 * Хранилище ключей сервера для HTTPS: data/keystore.
 */
public class KeyStoreUtils
{
    public static File getKeyStoreFile()
    {
        return new File( ServerUtils.getServerHome(), "data" + File.separator + "keystore" );
    }

    /**
     * Есть ли в хранилище открытые сертификаты (тогда оно служит и хранилищем доверенных).
     */
    public static boolean checkTrustStoreNotEmpty( String password )
        throws Exception
    {
        KeyStore keyStore = KeyStore.getInstance( KeyStore.getDefaultType() );
        try( InputStream is = new FileInputStream( getKeyStoreFile() ) )
        {
            keyStore.load( is, password.toCharArray() );
        }
        for( String alias : Collections.list( keyStore.aliases() ) )
        {
            if( keyStore.isCertificateEntry( alias ) )
            {
                return true;
            }
        }
        return false;
    }
}
