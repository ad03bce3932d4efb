/*
 * Logs into the subscriber's cabinet at /webcontract with a contract title and password, then
 * posts action/operation forms and asserts on the returned page text. contracts() seeds three
 * contracts after clearing leftovers: 18402 is a sub-contract of 18401, and 18401 carries notes,
 * parameters, a payment, a reserve and a balance row; 18403 carries the label link and limit mode
 * row. Each test logs in with its own client, so sessions are not shared. Tests can change the
 * seeded data: the password test gives wc-3 the password new3, which is why the limit test reads
 * the current password from the table.
 */
package ru.seltevo.bgbilling.kernel.contract.basic.server.action.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static seltevo.billing.server.TestServer.body;
import static seltevo.billing.server.TestServer.client;
import static seltevo.billing.server.TestServer.insert;
import static seltevo.billing.server.TestServer.post;
import static seltevo.billing.server.TestServer.titles;

import java.math.BigDecimal;
import java.net.http.HttpClient;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The subscriber's web cabinet on the test server (/webcontract): login by contract title and password, the pages
 * of the web actions through ActionHandler.
 */
public class WebCabinetTest
{
    /**
     * Joined into the IN lists of the cleanup, so it must name every seeded contract.
     */
    static final String CIDS = "18401, 18402, 18403";

    @BeforeAll
    static void contracts()
        throws Exception
    {
        removeThem();
        // 18402 has scid 18401 with sub_mode 1, making it a sub-contract whose title the balance
        // distribution page of wc-1 shows.
        insert( "INSERT INTO contract (id, title, pswd, date1, comment, scid, sub_mode) VALUES (18401, 'wc-1', 'pass1', '2024-01-01', 'first', -1, 0),"
            + " (18402, 'wc-2', 'pass2', '2024-01-01', 'second', 18401, 1), (18403, 'wc-3', 'pass3', '2024-01-01', 'third', 0, 0)" );
        // One visible and one hidden note: the notes test expects only the first to be listed and
        // the hidden one refused even by id.
        insert( "INSERT INTO contract_note (cid, dt, title, comment, visible) VALUES (18401, NOW(), 'wc visible', 'shown', 1), (18401, NOW(), 'wc hidden', 'no', 0)" );
        // The parameters test expects flags 6 to be editable and listed, 2 to be listed but not
        // stored, and 0 to stay off the list.
        insert( "INSERT INTO contract_parameters_pref (id, pt, title, flags) VALUES (18401, 1, 'wc text', 6), (18402, 1, 'wc read only', 2), (18403, 1, 'wc hidden', 0)" );
        insert( "INSERT INTO contract_payment (cid, dt, pt, summa, comment) VALUES (18401, CURDATE(), 0, 500, 'wc cash')" );
        insert( "INSERT INTO contract_reserve (cid, summa, date1) VALUES (18401, 30, NOW())" );
        // The balance row is dated in the current year and month, like the payment dated
        // CURDATE(); with the reserve of 30 it yields the 300 the balance test expects.
        insert( "INSERT INTO contract_balance (cid, yy, mm, summa1, summa2, summa3, summa4) VALUES (18401, YEAR(CURDATE()), MONTH(CURDATE()), 0, 500, 120, 50)" );
        // Only 18403 gets a label link and a limit mode row; the limit test expects wc-3 to find a
        // limit configuration and wc-1 not.
        insert( "INSERT INTO contract_label_link (contract_id, label_id) VALUES (18403, 999999)" );
        insert( "INSERT INTO contract_limit_manage_mode (cid, mode) VALUES (18403, 0)" );
    }

    @AfterAll
    static void removeThem()
        throws Exception
    {
        // Beyond the seeded tables, the list covers the password log, status and limit tables the
        // cabinet actions write during the tests.
        for( String table : new String[] { "contract_note", "contract_payment", "contract_charge", "contract_reserve", "contract_balance", "contract_password_log",
            "contract_status", "contract_status_log", "contract_limit_manage", "contract_limit_manage_mode", "contract_limit_period", "contract_limit_log",
            "contract_parameter_type_1", "contract_parameter_type_1_log" } )
        {
            insert( "DELETE FROM " + table + " WHERE cid IN (" + CIDS + ")" );
        }
        // This table is keyed by contract_id, not cid, so it is cleared outside the loop.
        insert( "DELETE FROM contract_label_link WHERE contract_id IN (" + CIDS + ")" );
        insert( "DELETE FROM contract_parameters_pref WHERE id BETWEEN 18401 AND 18403" );
        insert( "DELETE FROM contract WHERE id IN (" + CIDS + ")" );
    }

    static HttpClient login( String title, String password )
        throws Exception
    {
        HttpClient client = client();
        // A successful login page shows the contract title in bold; a fresh client per login keeps
        // sessions apart.
        assertTrue( body( post( client, "/webcontract", "user=" + title + "&pswd=" + password ) ).contains( "<b>" + title + "</b>" ) );
        return client;
    }

    static String page( HttpClient client, String form )
        throws Exception
    {
        return body( post( client, "/webcontract", form ) );
    }

    @Test
    void wrongPasswordIsRefused()
        throws Exception
    {
        HttpClient client = client();
        // The password of wc-2 does not open wc-1, and the same client then gets the login page
        // when it asks for notes.
        String reply = page( client, "user=wc-1&pswd=pass2" );
        assertTrue( reply.contains( "Неверный номер договора или пароль" ), reply );
        assertTrue( page( client, "action=Notes&operation=list" ).contains( "Вход в личный кабинет" ) );
    }

    @Test
    void notes()
        throws Exception
    {
        HttpClient client = login( "wc-1", "pass1" );
        String list = page( client, "action=Notes&operation=list" );
        assertTrue( list.contains( "wc visible" ) && !list.contains( "wc hidden" ), list );
        // The hidden note's id comes from the database, so the refusal is tested for a direct
        // request by id, from its own contract and from wc-2.
        String id = titles( "SELECT 0, id FROM contract_note WHERE cid=18401 AND visible=0" ).get( 0 );
        assertTrue( page( client, "action=Notes&operation=note&id=" + id ).contains( "Примечание не доступно" ) );
        assertTrue( page( login( "wc-2", "pass2" ), "action=Notes&operation=note&id=" + id ).contains( "Примечание не доступно" ) );
    }

    @Test
    void balance()
        throws Exception
    {
        HttpClient client = login( "wc-1", "pass1" );
        // Captures the signed decimal inside the element whose id is balance.
        Matcher balance = Pattern.compile( "id=\"balance\">([-0-9.]+)<" ).matcher( page( client, "action=Balance&operation=balanceInfo" ) );
        assertTrue( balance.find() );
        // 500 paid - 120 accounts - 50 charges - 30 reserved
        assertEquals( 0, new BigDecimal( "300" ).compareTo( new BigDecimal( balance.group( 1 ) ) ) );
        assertTrue( page( client, "action=Balance&operation=payments&periodMonth=1" ).contains( "wc cash" ) );
        assertTrue( page( client, "action=Balance&operation=distributeBalance" ).contains( "wc-2" ) );
    }

    @Test
    void parameters()
        throws Exception
    {
        HttpClient client = login( "wc-1", "pass1" );
        // The write to 18401 is confirmed; the write to read-only 18402 is made but its reply is
        // not checked.
        assertTrue( page( client, "action=Parameters&operation=update&paramId=18401&paramValue=wc+value" ).contains( "Параметр сохранен" ) );
        page( client, "action=Parameters&operation=update&paramId=18402&paramValue=forbidden" );
        String list = page( client, "action=Parameters&operation=list" );
        assertTrue( list.contains( "wc value" ) && list.contains( "wc read only" ) && !list.contains( "wc hidden" ), list );
        // Only one value row exists for the contract, so the write to 18402 stored nothing.
        assertEquals( "[wc value]", titles( "SELECT pid, val FROM contract_parameter_type_1 WHERE cid=18401" ).toString() );
    }

    @Test
    void password()
        throws Exception
    {
        HttpClient client = login( "wc-3", "pass3" );
        // Mismatched passwords are refused; matching ones change it and leave a log entry, after
        // which pass3 fails and new3 logs in.
        assertTrue( page( client, "action=Password&operation=password&pswd1=new3&pswd2=other" ).contains( "Пароли не совпадают" ) );
        assertTrue( page( client, "action=Password&operation=password&pswd1=new3&pswd2=new3" ).contains( "Пароль изменён" ) );
        assertTrue( page( client, "action=Password&operation=log" ).contains( "Пользователь" ) );
        assertTrue( page( client(), "user=wc-3&pswd=pass3" ).contains( "Неверный номер договора или пароль" ) );
        login( "wc-3", "new3" );
    }

    @Test
    void status()
        throws Exception
    {
        HttpClient client = login( "wc-2", "pass2" );
        // Dates are sent as dd.MM.yyyy; status 3 is refused as a forbidden transition, while 4 is
        // scheduled and offers Cancel until the Cancel command removes it.
        String tomorrow = LocalDate.now().plusDays( 1 ).format( DateTimeFormatter.ofPattern( "dd.MM.yyyy" ) );
        assertTrue( page( client, "action=Status&operation=status&command=Change&status=3&dateFrom=" + tomorrow ).contains( "Данный переход запрещён." ) );
        assertTrue( page( client, "action=Status&operation=status&command=Change&status=4&dateFrom=" + tomorrow ).contains( "value=\"Cancel\"" ) );
        assertTrue( page( client, "action=Status&operation=log" ).contains( "Изменено пользователем" ) );
        assertFalse( page( client, "action=Status&operation=status&command=Cancel" ).contains( "value=\"Cancel\"" ) );
    }

    @Test
    void limitLoweringStopsAtTheCounter()
        throws Exception
    {
        // Reads the stored password because the password test may already have changed it.
        HttpClient client = login( "wc-3", titles( "SELECT 0, pswd FROM contract WHERE id=18403" ).get( 0 ) );
        // A sum of 5 is below the allowed 10 to 100; 50 is accepted and sets closesumma to -50.00.
        assertTrue( page( client, "action=Limit&operation=limit&command=lower&sum=5&days=3" ).contains( "Сумма понижения должна быть от 10 до 100" ) );
        assertTrue( page( client, "action=Limit&operation=limit&command=lower&sum=50&days=3" ).contains( "Лимит понижен" ) );
        assertEquals( "[-50.00]", titles( "SELECT 0, closesumma FROM contract WHERE id=18403" ).toString() );
        // the default contract.limit.1.maxnotpayoffed=0: one lowering not paid off refuses the next
        assertTrue( page( client, "action=Limit&operation=limit&command=lower&sum=20&days=3" ).contains( "Превышено максимальное количество" ) );
        // wc-1 has no label link or limit mode row, and its limit page reports no matching
        // configuration.
        assertTrue( page( login( "wc-1", "pass1" ), "action=Limit&operation=limit" ).contains( "не найдена подходящая конфигурация" ) );
    }
}
