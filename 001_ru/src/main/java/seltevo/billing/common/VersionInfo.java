/*
 * Reads a component's version, build and date from a properties resource on the class path and
 * formats them as one line. getVersionInfo is the only way to create an instance, and it returns
 * null when the resource is missing or cannot be read.
 */
package seltevo.billing.common;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Версия компонента из ресурса version/&lt;имя&gt;.properties (ключи version, build, date).
 */
public class VersionInfo
{
    private final String version;
    private final String build;
    private final String date;

    private VersionInfo( Properties properties )
    {
        version = properties.getProperty( "version" );
        // build and date default to empty strings, so getVersionString can test their length
        // without a null check. version has no default.
        build = properties.getProperty( "build", "" );
        date = properties.getProperty( "date", "" );
    }

    /**
     * Версия компонента или null, если ресурса нет.
     */
    public static VersionInfo getVersionInfo( String name )
    {
        try( InputStream is = VersionInfo.class.getClassLoader().getResourceAsStream( "version/" + name + ".properties" ) )
        {
            if( is == null )
            {
                return null;
            }
            Properties properties = new Properties();
            properties.load( is );
            return new VersionInfo( properties );
        }
        catch( IOException e )
        {
            // A read failure is treated the same as a missing resource.
            return null;
        }
    }

    public String getVersion()
    {
        return version;
    }

    public String getVersionString()
    {
        // Version 7.2, build 123 and an empty date give "7.2 build 123". Adding the date 2020
        // would append " 2020".
        return version + (build.length() > 0 ? " build " + build : "") + (date.length() > 0 ? " " + date : "");
    }
}
