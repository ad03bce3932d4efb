package stubs;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import com.sun.net.httpserver.HttpServer;

/**
 * STAND-IN for the vendor's licence server, which can't be had here. It listens on
 * 127.0.0.1 (port from the first argument, default 8099) and REFUSES every request:
 * HTTP 403 "refused". It holds no keys and never confirms a licence.
 */
public class LicenseServer
{
    public static void main( String[] args )
        throws IOException
    {
        int port = args.length > 0 ? Integer.parseInt( args[0] ) : 8099;
        HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", port ), 0 );
        server.createContext( "/", exchange -> {
            exchange.getRequestBody().readAllBytes();
            byte[] body = "refused".getBytes( StandardCharsets.UTF_8 );
            exchange.sendResponseHeaders( 403, body.length );
            try( OutputStream os = exchange.getResponseBody() )
            {
                os.write( body );
            }
        } );
        server.start();
        System.out.println( "Licence server stand-in on 127.0.0.1:" + port + " (refuses every request)" );
    }
}
