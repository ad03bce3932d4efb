package ru.seltevo.bgbilling.kernel.base.server.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.servlet.Servlet;
import jakarta.servlet.annotation.WebServlet;

import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.Utils;

/**
 * Requests from a client to the servlets of ru.seltevo.bgbilling.kernel.base.server.servlet, registered in
 * an embedded Tomcat at /bgbilling as Server.setServletAndFilters registers them, on the test database.
 */
public class ServletsTest
{
    static Tomcat tomcat;
    static String url;
    static int countryId;

    @BeforeAll
    static void start()
        throws Exception
    {
        Path home = Files.createDirectories( Path.of( "target", "servlets-test" ) ).toAbsolutePath();
        Files.writeString( home.resolve( "data.properties" ), String.join( "\n",
            "db.url=jdbc:mariadb://127.0.0.1:3306/bgbilling", "db.user=bgbilling", "db.pswd=bgbilling" ) );
        Setup.setSetup( new Setup( home.resolve( "data" ).toString() ) );
        UserMap.initUserMap();

        try( Connection con = Setup.getSetup().getDBConnectionFromPool(); Statement st = con.createStatement() )
        {
            st.executeUpdate( "INSERT INTO address_country SET title='Тестовая страна'" );
            countryId = lastId( st );
            st.executeUpdate( "INSERT INTO address_city SET title='Тестоград', country_id=" + countryId );
        }

        tomcat = new Tomcat();
        tomcat.setBaseDir( home.toString() );
        tomcat.setPort( 0 );
        tomcat.getConnector();
        Context context = tomcat.addContext( "/bgbilling", null );
        for( Class<?> type : Utils.getClassList( "ru.seltevo.bgbilling.kernel.base.server.servlet" ) )
        {
            WebServlet webServlet = type.getAnnotation( WebServlet.class );
            if( webServlet != null )
            {
                Tomcat.addServlet( context, webServlet.name(), (Servlet)type.getConstructor().newInstance() );
                for( String mapping : webServlet.urlPatterns() )
                {
                    context.addServletMappingDecoded( mapping, webServlet.name() );
                }
            }
        }
        tomcat.start();
        url = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/bgbilling";
    }

    @AfterAll
    static void stop()
        throws Exception
    {
        tomcat.stop();
        tomcat.destroy();
        try( Connection con = Setup.getSetup().getDBConnectionFromPool(); Statement st = con.createStatement() )
        {
            st.executeUpdate( "DELETE FROM address_city WHERE country_id=" + countryId );
            st.executeUpdate( "DELETE FROM address_country WHERE id=" + countryId );
        }
    }

    @Test
    void login()
        throws Exception
    {
        HttpClient client = client();
        assertEquals( "<data status=\"error\">Неверное имя пользователя или пароль</data>", body( post( client, "/login", "user=admin&pswd=wrong" ) ) );
        assertEquals( "<data status=\"ok\"/>", body( post( client, "/login", "user=admin&pswd=admin" ) ) );
    }

    @Test
    void getAddressDirectoryCities()
        throws Exception
    {
        HttpClient client = client();
        String request = "module=admin&action=GetAddressDirectory&mid=0&mode=5";
        assertEquals( "<data status=\"error\">Необходимо войти в систему</data>", body( post( client, "/executer", request ) ) );

        login( client );
        String reply = body( post( client, "/executer", request ) );
        assertTrue( reply.startsWith( "<data status=\"ok\"><directory>" ), reply );
        List<String> cities = titles( "SELECT id, title FROM address_city WHERE id!=0" );
        assertEquals( cities.size(), reply.split( "<item " ).length - 1, reply );
        for( String city : cities )
        {
            assertTrue( reply.contains( city ), reply );
        }
    }

    @Test
    void countryListOverSoap()
        throws Exception
    {
        HttpClient client = client();
        String path = "/ws/0/ru.seltevo.oss.kernel.directories.address.common.service.AddressService";
        String call = soap( "http://service.common.address.directories.kernel.oss.seltevo.ru/", "<ns:searchCountryList/>" );
        HttpResponse<String> reply = post( client, path, call, "text/xml; charset=UTF-8" );
        assertEquals( 500, reply.statusCode() );
        assertTrue( reply.body().contains( "<faultstring>Необходимо войти в систему</faultstring>" ), reply.body() );

        login( client );
        reply = post( client, path, call, "text/xml; charset=UTF-8" );
        assertEquals( 200, reply.statusCode(), reply.body() );
        List<String> countries = titles( "SELECT id, title FROM address_country" );
        assertEquals( countries.size(), reply.body().split( "<list " ).length - 1, reply.body() );
        for( String country : countries )
        {
            assertTrue( reply.body().contains( "<title>" + country + "</title>" ), reply.body() );
        }
    }

    @Test
    void countryWithCitiesNotDeleted()
        throws Exception
    {
        HttpClient client = client();
        login( client );
        String call = soap( "http://service.common.api.directory.kernel.bgbilling.seltevo.ru/",
            "<ns:addressCountryDelete><id>" + countryId + "</id><flag>new</flag></ns:addressCountryDelete>" );
        HttpResponse<String> reply = post( client, "/ws/0/ru.seltevo.bgbilling.kernel.directory.api.common.service.DirectoryService", call,
            "text/xml; charset=UTF-8" );
        assertEquals( 500, reply.statusCode() );
        assertTrue( reply.body().contains( "<faultstring>Удаление не возможно, есть города, использующие этот параметр. Удалите сначала их.</faultstring>" ),
            reply.body() );
        assertEquals( 1, titles( "SELECT id, title FROM address_country WHERE id=" + countryId ).size() );
    }

    static HttpClient client()
    {
        return HttpClient.newBuilder().cookieHandler( new CookieManager() ).build();
    }

    static void login( HttpClient client )
        throws Exception
    {
        assertEquals( "<data status=\"ok\"/>", body( post( client, "/login", "user=admin&pswd=admin" ) ) );
    }

    static HttpResponse<String> post( HttpClient client, String path, String form )
        throws Exception
    {
        return post( client, path, form, "application/x-www-form-urlencoded; charset=UTF-8" );
    }

    static HttpResponse<String> post( HttpClient client, String path, String body, String contentType )
        throws Exception
    {
        HttpRequest request = HttpRequest.newBuilder( URI.create( url + path ) ).header( "Content-Type", contentType )
            .POST( HttpRequest.BodyPublishers.ofString( body, StandardCharsets.UTF_8 ) ).build();
        return client.send( request, HttpResponse.BodyHandlers.ofString( StandardCharsets.UTF_8 ) );
    }

    /**
     * The XML reply without its declaration.
     */
    static String body( HttpResponse<String> reply )
    {
        assertEquals( 200, reply.statusCode() );
        return reply.body().replaceFirst( "^<\\?xml[^>]*\\?>", "" );
    }

    static String soap( String namespace, String body )
    {
        return "<soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:ns=\"" + namespace + "\">"
            + "<soap:Body>" + body + "</soap:Body></soap:Envelope>";
    }

    static List<String> titles( String query )
        throws Exception
    {
        List<String> result = new ArrayList<>();
        try( Connection con = Setup.getSetup().getDBConnectionFromPool(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery( query ) )
        {
            while( rs.next() )
            {
                result.add( rs.getString( 2 ) );
            }
        }
        return result;
    }

    static int lastId( Statement st )
        throws Exception
    {
        try( ResultSet rs = st.executeQuery( "SELECT LAST_INSERT_ID()" ) )
        {
            rs.next();
            return rs.getInt( 1 );
        }
    }
}
