/*
 * Posts the licence contract title, password and product id as a URL-encoded form to the
 * configured licence server, or to Constants.LICENSE_SERVER_URL when none is set. Only status 200
 * with a body of OK, ignoring surrounding whitespace, returns quietly. Any other reply, and any
 * exception while connecting, sending or reading, leads to exactly one licence alarm carrying the
 * reason.
 */
package ru.seltevo.bgbilling.kernel.admin.server.errorlog;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import ru.seltevo.bgbilling.server.bean.Constants;
import ru.seltevo.bgbilling.server.util.Setup;
import seltevo.billing.server.admin.errorlog.AlarmSender;
import seltevo.billing.server.admin.errorlog.AlarmTask;
import seltevo.billing.server.admin.errorlog.bean.AlarmErrorMessage;

/**
 * Проверка лицензии на сервере лицензий (license.server.url). Лицензия подтверждена,
 * только если сервер ответил 200 и "OK"; иначе - сообщение о неисправности.
 */
public class LicCheckTask
    implements AlarmTask
{
    @Override
    public void check( long time )
    {
        Setup setup = Setup.getSetup();
        String url = setup.get( Constants.KEY_LICENSE_SERVER_URL, Constants.LICENSE_SERVER_URL );
        // Missing settings are sent as empty values. encode escapes each value so that characters
        // such as & or = in the password keep the form intact.
        String form = "title=" + encode( setup.get( Constants.KEY_LICENSE_CONTRACT_TITLE, "" ) )
            + "&password=" + encode( setup.get( Constants.KEY_LICENSE_CONTRACT_PASSWORD, "" ) )
            + "&product=" + encode( setup.get( Constants.KEY_LICENSE_PRODUCT_ID, "" ) );
        String error;
        try
        {
            // A new client is built for each check. Connecting is limited to 10 seconds and the
            // whole request to 20 seconds.
            HttpClient client = HttpClient.newBuilder().connectTimeout( Duration.ofSeconds( 10 ) ).build();
            HttpRequest request = HttpRequest.newBuilder( URI.create( url ) ).timeout( Duration.ofSeconds( 20 ) )
                .header( "Content-Type", "application/x-www-form-urlencoded" )
                .POST( HttpRequest.BodyPublishers.ofString( form ) ).build();
            HttpResponse<String> response = client.send( request, HttpResponse.BodyHandlers.ofString() );
            if( response.statusCode() == 200 && "OK".equals( response.body().trim() ) )
            {
                // Success path: no alarm is sent.
                return;
            }
            // For example, status 403 with body DENIED gives a reason text ending in "403 DENIED".
            error = "Сервер лицензий отказал: " + response.statusCode() + " " + response.body().trim();
        }
        catch( Exception e )
        {
            // A malformed URL also lands here, because URI.create throws inside the try. The text
            // includes the URL and the exception's toString, which names its class.
            error = "Сервер лицензий " + url + " недоступен: " + e;
        }
        AlarmSender.sendAlarm( new AlarmErrorMessage( "license", "Сервер: лицензия не подтверждена", error ), time );
    }

    private static String encode( String value )
    {
        return URLEncoder.encode( value, StandardCharsets.UTF_8 );
    }
}
