/*
 * Sends client requests as URL-encoded form POSTs over one shared HttpClient, whose CookieManager
 * keeps the session cookie from login for all later calls. login must run first: it sets the base
 * url, clears old cookies and checks the status attribute of the XML reply; until then post
 * refuses. getBytes runs a Request against the executer path, and on failure logs it, shows an
 * error dialog and returns null, so callers only check for null. getDocument, getInputStream and
 * getDataSource wrap those same bytes as parsed XML, a stream or a data source.
 */
package seltevo.billing.module.admin;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.CookieManager;
import java.net.HttpCookie;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;
import seltevo.billing.module.common.TransferData;

/**
 * HTTP-транспорт клиента. Вход открывает сессию на сервере, все последующие запросы идут с её
 * cookie: XML-запросы на {@code <url>/bgbilling/executer}, веб-сервисы на
 * {@code <url>/bgbilling/ws/<mid>/<интерфейс>}.
 */
public class TransferManager
{
    private static final Logger logger = LogManager.getLogger();

    /**
     * Static and shared by all callers, so the client process has one cookie store and one session
     * at a time.
     */
    private static final CookieManager cookieManager = new CookieManager();
    /**
     * Built once with the cookie handler, so every send stores and replays cookies.
     */
    private static final HttpClient client = HttpClient.newBuilder().cookieHandler( cookieManager ).build();

    /** Server URL with the context path, e.g. http://127.0.0.1:8080/bgbilling. */
    private static String url;

    /**
     * Logs in; a refused login throws BGMessageException with the server's text.
     */
    public static void login( String serverUrl, String user, String pswd )
        throws BGException
    {
        url = serverUrl.replaceAll( "/+$", "" ) + "/bgbilling";
        // Dropping all cookies discards the previous session, so the login reply sets a fresh one.
        cookieManager.getCookieStore().removeAll();
        // A non-200 status or a connection failure throws from post before anything is parsed.
        Document doc = XMLUtils.parseDocument( new InputSource( new ByteArrayInputStream( post( "login", Map.of( "user", user, "pswd", pswd ) ) ) ) );
        // Success requires status "ok" on the root element; a null document counts as failure.
        if( doc == null || !"ok".equals( doc.getDocumentElement().getAttribute( "status" ) ) )
        {
            String message = doc == null ? null : Utils.getMessage( doc );
            // Falls back to a generic text when the server's message is missing or blank.
            throw new BGMessageException( Utils.isBlankString( message ) ? "Ошибка входа" : message );
        }
    }

    public static String getUrl()
    {
        return url;
    }

    /**
     * The "name=value" of the session cookie, or null before a login.
     */
    public static String getSessionCookie()
    {
        // Scans every stored cookie for that name, ignoring case; a JSESSIONID cookie with value
        // abc gives "JSESSIONID=abc".
        for( HttpCookie cookie : cookieManager.getCookieStore().getCookies() )
        {
            if( "JSESSIONID".equalsIgnoreCase( cookie.getName() ) )
            {
                return cookie.getName() + "=" + cookie.getValue();
            }
        }
        return null;
    }

    private static byte[] post( String path, Map<String, String> params )
        throws BGException
    {
        // Any call before login fails here with a message meant for the user.
        if( url == null )
        {
            throw new BGMessageException( "Нет соединения с сервером" );
        }
        // Joins key=value pairs with '&', each side URL-encoded as UTF-8, so user "a b" becomes
        // "user=a+b". Pair order follows the map's iteration order.
        StringBuilder form = new StringBuilder();
        for( Map.Entry<String, String> e : params.entrySet() )
        {
            if( form.length() > 0 )
            {
                form.append( '&' );
            }
            form.append( URLEncoder.encode( e.getKey(), StandardCharsets.UTF_8 ) ).append( '=' )
                .append( URLEncoder.encode( e.getValue(), StandardCharsets.UTF_8 ) );
        }
        try
        {
            HttpRequest request = HttpRequest.newBuilder( URI.create( url + "/" + path ) )
                .header( "Content-Type", "application/x-www-form-urlencoded; charset=UTF-8" )
                .POST( HttpRequest.BodyPublishers.ofString( form.toString(), StandardCharsets.UTF_8 ) ).build();
            HttpResponse<byte[]> response = client.send( request, HttpResponse.BodyHandlers.ofByteArray() );
            // Any status other than 200 is an error and its body is discarded; this includes 3xx,
            // which a client built this way does not follow.
            if( response.statusCode() != 200 )
            {
                throw new BGException( "Сервер ответил кодом " + response.statusCode() + ": " + url + "/" + path );
            }
            return response.body();
        }
        catch( IOException e )
        {
            throw new BGException( "Ошибка соединения с сервером " + url + ": " + e.getMessage(), e );
        }
        catch( InterruptedException e )
        {
            // The interrupt flag is restored before wrapping, so code up the stack can still see
            // it.
            Thread.currentThread().interrupt();
            throw new BGException( e );
        }
    }

    /**
     * The raw reply, or null after showing the error.
     */
    public static byte[] getBytes( Request request )
    {
        try
        {
            // Every executer request passes through here, so each failure is logged and shown in a
            // dialog once.
            return post( "executer", request.getParams() );
        }
        catch( BGException e )
        {
            logger.error( e.getMessage(), e );
            ClientUtils.showErrorMessageDialog( e );
            return null;
        }
    }

    public static Document getDocument( Request request )
    {
        byte[] data = getBytes( request );
        // A null from getBytes passes straight through.
        return data == null ? null : XMLUtils.parseDocument( new InputSource( new ByteArrayInputStream( data ) ) );
    }

    public static InputStream getInputStream( Request request )
    {
        byte[] data = getBytes( request );
        return data == null ? null : new ByteArrayInputStream( data );
    }

    public static TransferData.HTTPDataSource getDataSource( Request request )
    {
        byte[] data = getBytes( request );
        return data == null ? null : new TransferData.HTTPDataSource( data, "application/octet-stream" );
    }
}
