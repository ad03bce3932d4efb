/*
 * Client-wide singleton holding two stores. The first is an in-memory object map that is never
 * persisted. The second is a UserConfig backed by user.properties in the local settings directory.
 * UserConfig loads the file lazily on first access and rewrites the whole file on every set.
 * saveUserConfig writes the same file again under the same lock. Saved e-mail lists are kept as
 * one comma-joined value per key.
 */
package ru.seltevo.bgbilling.client.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.client.runner.BGClientRunnerUtil;
import ru.seltevo.common.Utils;

/**
 * Настройки клиента: кэш объектов на время работы и настройки пользователя, которые хранятся в
 * файле user.properties каталога локальных настроек.
 */
public class ClientSetup
{
    private static final Logger logger = LogManager.getLogger();

    /**
     * Created eagerly when the class loads, so every caller shares this one instance.
     */
    private static final ClientSetup instance = new ClientSetup();

    /**
     * ConcurrentHashMap rejects null keys and null values, so putObject with a null value throws
     * instead of removing the entry.
     */
    private final Map<String, Object> objects = new ConcurrentHashMap<>();
    private final UserConfig userConfig = new UserConfig();

    public static ClientSetup getInstance()
    {
        return instance;
    }

    public Object getObject( String key )
    {
        return objects.get( key );
    }

    public void putObject( String key, Object value )
    {
        objects.put( key, value );
    }

    public UserConfig getUserConfig()
    {
        return userConfig;
    }

    /**
     * Адреса, сохранённые для ключа; хранятся в настройках пользователя под "email.<key>".
     */
    public List<String> getUserEmail( String key )
    {
        return Utils.toList( userConfig.get( "email." + key ) );
    }

    public void saveUserEmail( String key, List<String> email )
    {
        // Joins the list with commas under "email.<key>". getUserEmail reads the same entry back
        // through Utils.toList.
        userConfig.set( "email." + key, Utils.toString( email, "," ) );
    }

    /**
     * User settings; every change is written to the file at once.
     */
    public static class UserConfig
    {
        private final Properties properties = new Properties();
        /**
         * Stays null until the first access and serves as the "already loaded" flag.
         */
        private File file;

        private synchronized Properties properties()
        {
            if( file == null )
            {
                // The file is assigned before the existence check, so a missing file is not looked
                // for again. Values set later create it on the first write.
                file = new File( BGClientRunnerUtil.getLocalSettingsDir(), "user.properties" );
                if( file.exists() )
                {
                    try( InputStream in = new FileInputStream( file ) )
                    {
                        properties.load( in );
                    }
                    catch( IOException e )
                    {
                        // A read error is only logged; the properties keep whatever was loaded
                        // before the failure.
                        logger.error( e.getMessage(), e );
                    }
                }
            }
            return properties;
        }

        public String get( String key )
        {
            return properties().getProperty( key );
        }

        public int getInt( String key, int defaultValue )
        {
            // Returns the default when the key is missing or its value is not a number.
            return Utils.parseInt( get( key ), defaultValue );
        }

        public synchronized void set( String key, String value )
        {
            if( value == null )
            {
                // Passing null removes the key, so it disappears from the file on the next store.
                properties().remove( key );
            }
            else
            {
                properties().setProperty( key, value );
            }
            // file is set by the properties() call just above, and the whole property set is
            // rewritten on each change.
            try( OutputStream out = new FileOutputStream( file ) )
            {
                properties.store( out, null );
            }
            catch( IOException e )
            {
                logger.error( e.getMessage(), e );
            }
        }

        public String get( String key, String defaultValue )
        {
            String value = get( key );
            return value != null ? value : defaultValue;
        }

        public boolean getBoolean( String key, boolean defaultValue )
        {
            String value = get( key );
            // "true" in any letter case, or "1", gives true; any other present value, such as
            // "yes", gives false.
            return value != null ? Boolean.parseBoolean( value ) || "1".equals( value ) : defaultValue;
        }
    }

    /**
     * Настройка клиента из настроек пользователя или значение по умолчанию.
     */
    public String get( String key, String defaultValue )
    {
        return userConfig.get( key, defaultValue );
    }

    /**
     * Записать настройки пользователя в файл.
     */
    public void saveUserConfig()
    {
        // Locks the same monitor as UserConfig's synchronized methods, so a concurrent set cannot
        // write the file halfway through this store.
        synchronized( userConfig )
        {
            try( OutputStream out = new FileOutputStream( new File( BGClientRunnerUtil.getLocalSettingsDir(), "user.properties" ) ) )
            {
                userConfig.properties().store( out, null );
            }
            catch( IOException e )
            {
                logger.error( e.getMessage(), e );
            }
        }
    }
}
