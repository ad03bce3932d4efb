/*
 * Calls AdminService as raw SOAP over HTTP with a logged-in client. getContractEntries must find
 * an inserted contract by its title. getContractEntriesFromSqlQuery must refuse a DELETE with HTTP
 * 500 and its error text. The finally block deletes the contract even when an assertion fails.
 */
package ru.seltevo.bgbilling.kernel.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static seltevo.billing.server.TestServer.client;
import static seltevo.billing.server.TestServer.insert;
import static seltevo.billing.server.TestServer.login;
import static seltevo.billing.server.TestServer.soap;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/**
 * AdminService over SOAP: contracts by their titles, and a query that is not a SELECT refused.
 */
public class AdminServiceTest
{
    /**
     * Service name and namespace are passed to soap with every call; the ns: prefix in each body
     * refers to NS.
     */
    static final String ADMIN = "ru.seltevo.bgbilling.kernel.admin.common.service.AdminService";
    static final String NS = "http://service.common.admin.kernel.bgbilling.seltevo.ru/";

    @Test
    void contractEntriesByTitle()
        throws Exception
    {
        HttpClient admin = client();
        login( admin );
        int id = insert( "INSERT INTO contract SET title='as-test-1'" );
        try
        {
            // With byTitle true the value is matched as a title; the reply must contain the exact
            // return element with the inserted id.
            HttpResponse<String> reply = soap( admin, ADMIN, NS, "<ns:getContractEntries><values>as-test-1</values><byTitle>true</byTitle></ns:getContractEntries>" );
            assertEquals( 200, reply.statusCode(), reply.body() );
            assertTrue( reply.body().contains( "<return><id>" + id + "</id><title>as-test-1</title></return>" ), reply.body() );

            // The query starts with DELETE, so the server must answer with status 500 and a
            // message naming the 'SELECT ' rule.
            reply = soap( admin, ADMIN, NS, "<ns:getContractEntriesFromSqlQuery><query>DELETE FROM contract</query><fieldNameSQL>ID</fieldNameSQL></ns:getContractEntriesFromSqlQuery>" );
            assertEquals( 500, reply.statusCode() );
            assertTrue( reply.body().contains( "пустой запрос или запрос начинается не с 'SELECT '" ), reply.body() );
        }
        finally
        {
            insert( "DELETE FROM contract WHERE id=" + id );
        }
    }
}
