/*
 * Sends HTTP and SOAP requests to the shared test server through the TestServer helpers, using a
 * fresh HttpClient per test so that sessions are not shared. The expected lists are read from the
 * database with titles, so the tests hold whatever other rows exist. The country added before all
 * tests has one city, and that city makes the country's deletion fail in the last test.
 */
package ru.seltevo.bgbilling.kernel.base.server.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static seltevo.billing.server.TestServer.body;
import static seltevo.billing.server.TestServer.client;
import static seltevo.billing.server.TestServer.insert;
import static seltevo.billing.server.TestServer.login;
import static seltevo.billing.server.TestServer.post;
import static seltevo.billing.server.TestServer.soap;
import static seltevo.billing.server.TestServer.titles;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Requests from a client to the servlets that the server registers, on the test server.
 */
public class ServletsTest
{
    /**
     * The id returned by insert for the test country, used by the city row and by the cleanup.
     */
    static int countryId;

    @BeforeAll
    static void addCountryWithCity()
        throws Exception
    {
        countryId = insert( "INSERT INTO address_country SET title='Тестовая страна'" );
        insert( "INSERT INTO address_city SET title='Тестоград', country_id=" + countryId );
    }

    @AfterAll
    static void removeThem()
        throws Exception
    {
        // The city is removed before its country, the same order the server demands in
        // countryWithCitiesNotDeleted.
        insert( "DELETE FROM address_city WHERE country_id=" + countryId );
        insert( "DELETE FROM address_country WHERE id=" + countryId );
    }

    @Test
    void loginRefusesWrongPassword()
        throws Exception
    {
        HttpClient client = client();
        // The refused and the accepted login run on one client, so a failed attempt does not block
        // a later success.
        assertEquals( "<data status=\"error\">Неверное имя пользователя или пароль</data>", body( post( client, "/login", "user=admin&pswd=wrong" ) ) );
        assertEquals( "<data status=\"ok\"/>", body( post( client, "/login", "user=admin&pswd=admin" ) ) );
    }

    @Test
    void getAddressDirectoryCities()
        throws Exception
    {
        HttpClient client = client();
        String request = "module=admin&action=GetAddressDirectory&mid=0&mode=5";
        // Without a session cookie the executer refuses the action.
        assertEquals( "<data status=\"error\">Необходимо войти в систему</data>", body( post( client, "/executer", request ) ) );

        login( client );
        String reply = body( post( client, "/executer", request ) );
        assertTrue( reply.startsWith( "<data status=\"ok\"><directory>" ), reply );
        List<String> cities = titles( "SELECT id, title FROM address_city WHERE id!=0" );
        // Splitting on "<item " gives one more part than there are items, so 3 cities yield 4
        // parts. Row id 0 is excluded because the directory does not list it.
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
        String path = "ru.seltevo.oss.kernel.directories.address.common.service.AddressService";
        String ns = "http://service.common.address.directories.kernel.oss.seltevo.ru/";
        HttpResponse<String> reply = soap( client, path, ns, "<ns:searchCountryList/>" );
        // A refused SOAP call comes back as HTTP 500 with a fault, not as a 200 body.
        assertEquals( 500, reply.statusCode() );
        assertTrue( reply.body().contains( "<faultstring>Необходимо войти в систему</faultstring>" ), reply.body() );

        login( client );
        reply = soap( client, path, ns, "<ns:searchCountryList/>" );
        assertEquals( 200, reply.statusCode(), reply.body() );
        List<String> countries = titles( "SELECT id, title FROM address_country" );
        // Every country row, the test country included, must appear as one list element.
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
        HttpResponse<String> reply = soap( client, "ru.seltevo.bgbilling.kernel.directory.api.common.service.DirectoryService",
            "http://service.common.api.directory.kernel.bgbilling.seltevo.ru/",
            "<ns:addressCountryDelete><id>" + countryId + "</id><flag>new</flag></ns:addressCountryDelete>" );
        assertEquals( 500, reply.statusCode() );
        assertTrue( reply.body().contains( "<faultstring>Удаление не возможно, есть города, использующие этот параметр. Удалите сначала их.</faultstring>" ),
            reply.body() );
        // The refused delete must leave the country row in place.
        assertEquals( 1, titles( "SELECT id, title FROM address_country WHERE id=" + countryId ).size() );
    }
}
