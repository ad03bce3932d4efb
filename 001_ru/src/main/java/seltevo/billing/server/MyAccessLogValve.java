/*
 * Configures a Tomcat access log for one named context: files go in the log directory, named after
 * the context, in common log format plus request processing time (%D).
 */
package seltevo.billing.server;

import org.apache.catalina.valves.AccessLogValve;

/**
 * Журнал запросов контекста: log/&lt;имя&gt;_access.&lt;дата&gt;.log, с временем обработки запроса.
 */
public class MyAccessLogValve
    extends AccessLogValve
{
    public MyAccessLogValve( String name )
    {
        setDirectory( "log" );
        setPrefix( name + "_access" );
        setSuffix( ".log" );
        setPattern( "%h %l %u %t \"%r\" %s %b %D" );
        setEnabled( true );
    }
}
