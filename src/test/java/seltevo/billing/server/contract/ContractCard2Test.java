/*
 * Renders the contract card action through the shared test server for one contract, checking the
 * XML result, PDF output and a failed mail send. data() first runs removeThem to clear rows from
 * an earlier run, logs in its own client, and inserts contract 9770, parameter 9771 and its value
 * for that contract; removeThem deletes the value, the parameter and the contract in that order.
 */
package seltevo.billing.server.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static seltevo.billing.server.TestServer.body;
import static seltevo.billing.server.TestServer.insert;
import static seltevo.billing.server.TestServer.post;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import seltevo.billing.server.TestServer;

/**
 * The contract card document (contract/ContractCard2) through the shipped XSL template: XML, PDF and mail.
 */
public class ContractCard2Test
{
    static HttpClient admin;

    @BeforeAll
    static void data()
        throws Exception
    {
        removeThem();
        admin = TestServer.client();
        TestServer.login( admin );
        // Fixed ids 9770 and 9771 link these rows to each other, to the request and to the
        // cleanup.
        insert( "INSERT INTO contract (id, title, date1, comment) VALUES (9770, 'card-1', '2024-01-01', 'first')" );
        insert( "INSERT INTO contract_parameters_pref (id, pt, title, sort, flags) VALUES (9771, 1, 'card text', 1, 2)" );
        insert( "INSERT INTO contract_parameter_type_1 (cid, pid, val) VALUES (9770, 9771, 'Иванов')" );
    }

    @AfterAll
    static void removeThem()
        throws Exception
    {
        insert( "DELETE FROM contract_parameter_type_1 WHERE pid=9771" );
        insert( "DELETE FROM contract_parameters_pref WHERE id=9771" );
        insert( "DELETE FROM contract WHERE id=9770" );
    }

    @Test
    void cardIsMadeAsXmlAndPdfAndMailFailsWithoutAServer()
        throws Exception
    {
        // The result is XSL-FO from the configured template; the parameter appears as its title, a
        // colon and its value.
        String xml = body( post( admin, "/executer", "module=contract&action=ContractCard2&cid=9770" ) );
        assertTrue( xml.contains( "Договор card-1</fo:block>" ) && xml.contains( "<fo:block>card text: Иванов</fo:block>" ), xml );

        // Sent by hand because post() reads the reply as a string, and PDF bytes must be read as
        // an array.
        HttpResponse<byte[]> pdf = admin.send( HttpRequest.newBuilder( URI.create( TestServer.url() + "/executer" ) )
            .header( "Content-Type", "application/x-www-form-urlencoded" )
            .POST( HttpRequest.BodyPublishers.ofString( "module=contract&action=ContractCard2&cid=9770&contentType=application/pdf" ) ).build(),
            HttpResponse.BodyHandlers.ofByteArray() );
        // A PDF file starts with the four bytes "%PDF".
        assertEquals( "%PDF", new String( pdf.body(), 0, 4 ) );

        // No mail server is configured for the test server, so the action reports failure inside a
        // 200 reply, which body() accepts, as a data element with error status.
        String mail = body( post( admin, "/executer", "module=contract&action=ContractCard2&cid=9770&maildest=admin@localhost" ) );
        assertTrue( mail.startsWith( "<data status=\"error\">Письмо не отправлено: " ), mail );
    }
}
