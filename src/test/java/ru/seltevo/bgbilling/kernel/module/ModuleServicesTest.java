package ru.seltevo.bgbilling.kernel.module;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static seltevo.billing.server.TestServer.client;
import static seltevo.billing.server.TestServer.login;
import static seltevo.billing.server.TestServer.soap;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * Services of a module over ServiceService as the modules and services editor calls it.
 */
public class ModuleServicesTest
{
    static final String SERVICE = "ru.seltevo.bgbilling.kernel.module.common.service.ServiceService";
    static final String NS = "http://service.common.module.kernel.bgbilling.seltevo.ru/";

    @Test
    void serviceSavedListedDeleted()
        throws Exception
    {
        HttpClient admin = client();
        login( admin );
        String saved = call( admin, "<ns:serviceUpdate><service><title>ms test</title><moduleId>987</moduleId><unit>20000</unit><using>true</using>"
                                    + "<activePeriod><dateFrom>2024-01-01T00:00:00Z</dateFrom></activePeriod></service></ns:serviceUpdate>" );
        Matcher id = Pattern.compile( "<return>(\\d+)</return>" ).matcher( saved );
        assertTrue( id.find(), saved );

        String list = call( admin, "<ns:serviceList><moduleId>987</moduleId></ns:serviceList>" );
        assertTrue( list.contains( "<id>" + id.group( 1 ) + "</id>" ) && list.contains( "<title>ms test</title>" ) && list.contains( "<unit>20000</unit>" )
                    && list.contains( "<dateFrom>2024-01-01" ), list );

        call( admin, "<ns:serviceDelete><id>" + id.group( 1 ) + "</id></ns:serviceDelete>" );
        assertTrue( !call( admin, "<ns:serviceList><moduleId>987</moduleId></ns:serviceList>" ).contains( "<title>ms test</title>" ) );
    }

    static String call( HttpClient client, String body )
        throws Exception
    {
        HttpResponse<String> reply = soap( client, SERVICE, NS, body );
        assertEquals( 200, reply.statusCode(), reply.body() );
        return reply.body();
    }
}
