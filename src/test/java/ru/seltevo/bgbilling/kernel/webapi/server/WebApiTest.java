/*
 * Posts form-encoded operation queries to /webapi on the test server and checks the XML reply,
 * either by exact match or by a fragment. Setup builds one contract with the fixed id 18411: a
 * password, two payments, a balance row for the current month, an email parameter, a tariff plan
 * with a separate web title, a tariff option and a news item. Teardown deletes these rows by the
 * same id. Because every row uses that fixed id, setup first runs the teardown, so rows left by an
 * interrupted run cannot clash with the new inserts.
 */
package ru.seltevo.bgbilling.kernel.webapi.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static seltevo.billing.server.TestServer.body;
import static seltevo.billing.server.TestServer.client;
import static seltevo.billing.server.TestServer.insert;
import static seltevo.billing.server.TestServer.post;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The WebApi on the test server (/webapi, web.api.enable=1): operation and its parameters in, XML data or an error
 * code out.
 */
public class WebApiTest
{
    @BeforeAll
    static void contract()
        throws Exception
    {
        // Clears anything an earlier run left under id 18411 before inserting rows with the same
        // keys.
        removeThem();
        insert( "INSERT INTO contract (id, title, pswd, date1) VALUES (18411, 'wa-1', 'apipass', '2024-01-01')" );
        // The first payment falls inside the date window queried later; the second is dated today,
        // outside that window, and is the newest payment.
        insert( "INSERT INTO contract_payment (cid, dt, pt, summa, comment) VALUES (18411, '2024-02-01', 0, 100, 'wa old'), (18411, CURDATE(), 0, 250, 'wa new')" );
        // The balance row is keyed to the current year and month so that contractBalance finds it
        // whenever the test runs.
        insert( "INSERT INTO contract_balance (cid, yy, mm, summa2) VALUES (18411, YEAR(CURDATE()), MONTH(CURDATE()), 350)" );
        insert( "INSERT INTO contract_parameters_pref (id, pt, title, flags) VALUES (18411, 3, 'wa email', 2)" );
        insert( "INSERT INTO contract_parameter_type_3 (cid, pid, email) VALUES (18411, 18411, 'Ivan <ivan@example.com>')" );
        // use_title_in_web is 0 here, yet contractTarifPlans is expected to answer with the
        // title_web value.
        insert( "INSERT INTO tariff_plan (id, title, title_web, use_title_in_web) VALUES (18411, 'wa plan', 'wa plan for web', 0)" );
        insert( "INSERT INTO contract_tariff (cid, tpid, date1, comment) VALUES (18411, 18411, '2024-01-01', 'wa tariff')" );
        insert( "INSERT INTO tariff_option (id, title) VALUES (18411, 'wa option')" );
        // Subscribing from a day ago makes the option already active when contractTariffOptions
        // runs.
        insert( "INSERT INTO contract_tariff_option (cid, option_id, time1, summa) VALUES (18411, 18411, NOW() - INTERVAL 1 DAY, 15)" );
        insert( "INSERT INTO news (dt, cid, title, body) VALUES (CURDATE(), 18411, 'wa news', 'wa <b>body</b>')" );
    }

    @AfterAll
    static void removeThem()
        throws Exception
    {
        // Rows that refer to the contract by cid go first, then the rows keyed by id, and the
        // contract row is removed last.
        for( String table : new String[] { "contract_payment", "contract_balance", "contract_parameter_type_3", "contract_tariff", "contract_tariff_option", "news" } )
        {
            insert( "DELETE FROM " + table + " WHERE cid=18411" );
        }
        insert( "DELETE FROM contract_parameters_pref WHERE id=18411" );
        insert( "DELETE FROM tariff_plan WHERE id=18411" );
        insert( "DELETE FROM tariff_option WHERE id=18411" );
        insert( "DELETE FROM contract WHERE id=18411" );
    }

    /**
     * Sends the query string as the POST body and returns the reply body as text.
     */
    static String api( String query )
        throws Exception
    {
        return body( post( client(), "/webapi", query ) );
    }

    @Test
    void login()
        throws Exception
    {
        assertEquals( "<data status=\"ok\"><contractId>18411</contractId><contractTitle>wa-1</contractTitle></data>", api( "operation=login&login=wa-1&password=apipass" ) );
        // A known login with a wrong password answers error code 2, while an unknown login answers
        // code 1.
        assertEquals( "<data code=\"2\" status=\"error\">Ошибка пароля</data>", api( "operation=login&login=wa-1&password=wrong" ) );
        assertEquals( "<data code=\"1\" status=\"error\">Договор не найден</data>", api( "operation=login&login=wa-none&password=x" ) );
    }

    @Test
    void contractData()
        throws Exception
    {
        // Leaving out contractId gives error code 3 before any lookup is made.
        assertEquals( "<data code=\"3\" status=\"error\">Не задан код договора</data>", api( "operation=contractBalance" ) );
        assertTrue( api( "operation=contractBalance&contractId=18411" ).contains( "<sum>350.00</sum>" ) );
        assertEquals( "<data code=\"1\" status=\"error\">Договор не найден</data>", api( "operation=contractParameters&contractId=1999999999" ) );
        // The reply contains &amp;lt; rather than &lt;, meaning the angle brackets in the stored
        // email reach the XML already escaped once and are escaped again.
        assertTrue( api( "operation=contractParameters&contractId=18411" ).contains( "<value>Ivan &amp;lt;ivan@example.com&amp;gt;</value>" ) );
        // Dates use the day.month.year form; the window holds only the first payment, so the total
        // is 100.
        String payments = api( "operation=contractPayments&contractId=18411&date1=01.01.2024&date2=29.02.2024" );
        assertTrue( payments.contains( "wa old" ) && !payments.contains( "wa new" ) && payments.contains( "<totalSum>100.00</totalSum>" ), payments );
        // lastPayments=1 returns only the newest payment, so the total is 250.
        assertTrue( api( "operation=lastContractPayments&contractId=18411&lastPayments=1" ).contains( "<totalSum>250.00</totalSum>" ) );
        assertTrue( api( "operation=contractTarifPlans&contractId=18411" ).contains( "<title>wa plan for web</title>" ) );
        assertTrue( api( "operation=contractTariffOptions&contractId=18411" ).contains( "<title>wa option</title>" ) );
        // A contract with no modules gets an empty contractModules element.
        assertEquals( "<data status=\"ok\"><contractModules/></data>", api( "operation=contractModules&contractId=18411" ) );
        // The news body comes back inside CDATA, with its markup left unescaped.
        assertTrue( api( "operation=newsList&contractId=18411" ).contains( "<body><![CDATA[wa <b>body</b>]]></body>" ) );
    }
}
