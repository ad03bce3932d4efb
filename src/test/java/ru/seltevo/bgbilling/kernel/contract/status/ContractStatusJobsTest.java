/*
 * Drives a running test server end to end for contract statuses and related screens. It uses SOAP
 * calls to web services, form posts to the executer endpoint, direct SQL, and Swing editors logged
 * in against the same server. Every helper goes through one HttpClient, which the @BeforeAll
 * method logs in after clearing leftover rows. Several tests read and change the same three
 * contracts, 7701 to 7703. Cleanup deletes rows by cid in the 7700–7799 range and other rows by
 * titles starting with "st ". The call, xml and change helpers assert success before returning a
 * reply, so a failed request fails the test where it is made.
 */
package ru.seltevo.bgbilling.kernel.contract.status;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static ru.seltevo.bgbilling.kernel.module.ModuleServicesTest.find;
import static seltevo.billing.server.TestServer.body;
import static seltevo.billing.server.TestServer.client;
import static seltevo.billing.server.TestServer.insert;
import static seltevo.billing.server.TestServer.login;
import static seltevo.billing.server.TestServer.post;
import static seltevo.billing.server.TestServer.soap;
import static seltevo.billing.server.TestServer.titles;

import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.sql.Connection;
import java.time.LocalDate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.common.BGTextField;
import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.kernel.contract.pattern.client.PatternEditor;
import ru.seltevo.bgbilling.kernel.contract.pattern.client.PatternObjectsTabPanel;
import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntime;
import ru.seltevo.bgbilling.kernel.contract.runtime.ContractRuntimeMap;
import ru.seltevo.bgbilling.kernel.contract.status.server.ServerStatusUtil;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.event.events.ContractStatusChangingCheck;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.model.IdTitle;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.IntTextField;
import seltevo.billing.module.common.table.BGTable;
import seltevo.billing.module.contract.directory.NumberPatternEditor;
import seltevo.billing.server.TestServer;
import seltevo.billing.server.contract.bean.ContractStatus;
import seltevo.billing.server.contract.bean.ContractStatusManager;

/**
 * Contract statuses, the status monitor, patterns, directories, module config and script logs on the test server.
 */
public class ContractStatusJobsTest
{
    /**
     * Interface name of the status service; namespace() derives the SOAP namespace from this same
     * string.
     */
    static final String STATUS = "ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractStatusService";

    /**
     * Logged in once in contracts() and used by call, xml and every direct soap or post in the
     * tests.
     */
    static HttpClient admin;

    @BeforeAll
    static void contracts()
        throws Exception
    {
        // Cleanup runs first so that rows left by an interrupted run cannot clash with the fixed
        // ids inserted below.
        removeThem();
        admin = client();
        login( admin );
        // Fixed ids fall inside the 7700–7799 range that removeThem deletes, so each run starts
        // from the same three contracts.
        insert( "INSERT INTO contract (id, title, date1, comment) VALUES (7701, 'st-1', '2024-01-01', ''), (7702, 'st-2', '2024-01-01', ''), (7703, 'st-3', '2024-01-01', '')" );
    }

    @AfterAll
    static void removeThem()
        throws Exception
    {
        // Tables keyed by cid are cleared before the contract rows themselves.
        for( String table : new String[] { "contract_status", "contract_status_log", "contract_balance", "contract_module_config", "contract_script_log" } )
        {
            insert( "DELETE FROM " + table + " WHERE cid BETWEEN 7700 AND 7799" );
        }
        insert( "DELETE FROM contract WHERE id BETWEEN 7700 AND 7799" );
        // Rows created through the services get server-assigned ids, so they are removed by title;
        // 'st pattern%' matches both "st pattern" and "st pattern p".
        insert( "DELETE FROM contract_pattern WHERE title LIKE 'st pattern%'" );
        insert( "DELETE FROM contract_pattern_named_numbers WHERE title='st typed'" );
        insert( "DELETE FROM contract_comment_patterns WHERE title LIKE 'st %'" );
        insert( "DELETE FROM global_script_log WHERE title LIKE 'st %'" );
    }

    @Test
    void cardStatusPeriodsAndLog()
        throws Exception
    {
        // The pattern needs "Активен" somewhere before "Закрыт" in the manual-only list, not just
        // both present.
        assertTrue( call( STATUS, "<ns:getStatusList><onlyManual>true</onlyManual></ns:getStatusList>" ).matches( ".*<title>Активен</title>.*<title>Закрыт</title>.*" ) );
        // The same manual-only list must leave out "Отключен".
        assertFalse( call( STATUS, "<ns:getStatusList><onlyManual>true</onlyManual></ns:getStatusList>" ).contains( "Отключен" ) );

        // Status 4 from Feb 1 with no end date is the first step of the period-split example.
        change( "<contractId>7701</contractId><statusId>4</statusId><dateFrom>2024-02-01T00:00:00</dateFrom>" );
        // Status 0 for Feb 10–20 inside the open period splits it into three rows: Feb 1–9 at 4,
        // Feb 10–20 at 0, and Feb 21 onward, open-ended, back at 4.
        change( "<contractId>7701</contractId><statusId>0</statusId><dateFrom>2024-02-10T00:00:00</dateFrom><dateTo>2024-02-20T00:00:00</dateTo>" );
        assertEquals( "[2024-02-01 2024-02-09 4, 2024-02-10 2024-02-20 0, 2024-02-21 null 4]",
            titles( "SELECT 0, concat(date1, ' ', IFNULL(date2, 'null'), ' ', status) FROM contract_status WHERE cid=7701 ORDER BY date1" ).toString() );
        // The contract row's own status column reads 4, the same status the last, open-ended
        // period carries.
        assertEquals( "4", titles( "SELECT 0, status FROM contract WHERE id=7701" ).get( 0 ) );

        // The page size is 2, yet recordCount must report all 3 periods, and status 4 must come
        // before status 0 in the page.
        String statuses = call( STATUS, "<ns:contractStatusSearch><contractId>7701</contractId><page><pageIndex>1</pageIndex><pageSize>2</pageSize></page></ns:contractStatusSearch>" );
        assertTrue( statuses.contains( "<recordCount>3</recordCount>" ) && statuses.indexOf( "<status>4</status>" ) < statuses.indexOf( "<status>0</status>" ), statuses );
        String log = call( STATUS, "<ns:contractStatusLogSearch><contractId>7701</contractId><page><pageIndex>1</pageIndex><pageSize>10</pageSize></page></ns:contractStatusLogSearch>" );
        // One log entry per change() call, two in all, made by user 1.
        assertTrue( log.contains( "<recordCount>2</recordCount>" ) && log.contains( "<userId>1</userId>" ), log );

        // Raw soap is used instead of call because call asserts HTTP 200; here only the body is
        // checked for the wrong-period message, since dateTo lies before dateFrom.
        String wrong = soap( admin, STATUS, namespace( STATUS ), "<ns:changeContractStatus><contractId>7701</contractId><statusId>0</statusId>"
            + "<dateFrom>2024-03-10T00:00:00</dateFrom><dateTo>2024-03-01T00:00:00</dateTo><confirmChecked>false</confirmChecked></ns:changeContractStatus>" ).body();
        assertTrue( wrong.contains( "Указан неверный период" ), wrong );
    }

    @Test
    void monitorNeedsTheDumpThenFindsBySaldoAndLimit()
        throws Exception
    {
        // Search template whose %d fills balanceLimit: 0 finds by saldo range alone, 1 also
        // applies the limit check.
        String search = "<ns:contractSearch><mode>-1</mode><statusPeriod>0</statusPeriod><statusPeriodUnit>day</statusPeriodUnit><status>0,1,2,3,4,5</status><saldoFrom>-1000</saldoFrom>"
            + "<saldoTo>-1</saldoTo><sort>saldo</sort><subContract>0</subContract><page><pageIndex>1</pageIndex><pageSize>10</pageSize></page><saldoAccountMonths>0</saldoAccountMonths>"
            + "<saldoAcconuntsMore>0</saldoAcconuntsMore><serviceMaxVal>-1</serviceMaxVal><balanceLimit>%d</balanceLimit><balancePrevLimit>0</balancePrevLimit></ns:contractSearch>";
        // Before any balance dump exists, the search is refused with the "Необходимо сделать срез
        // балансов!" message.
        String refused = soap( admin, STATUS, namespace( STATUS ), String.format( search, 0 ) ).body();
        assertTrue( refused.contains( "Необходимо сделать срез балансов!" ), refused );

        LocalDate now = LocalDate.now();
        // The expected saldos match summa1 + summa2 - summa3 - summa4: -900 + 0 - 50 - 0 = -950
        // for 7702 and -800 + 100 - 0 - 0 = -700 for 7703.
        insert( "INSERT INTO contract_balance (cid, yy, mm, summa1, summa2, summa3, summa4) VALUES (7702, " + now.getYear() + ", " + now.getMonthValue() + ", -900, 0, 50, 0),"
            + " (7703, " + now.getYear() + ", " + now.getMonthValue() + ", -800, 100, 0, 0)" );
        // Limits are -850 for 7702 and -800 for 7703. With balanceLimit 1, only 7702, at -950
        // below its -850, should match; 7703, at -700, stays above its -800.
        insert( "UPDATE contract SET closesumma=IF(id=7702, -850, -800) WHERE id IN (7702, 7703)" );
        // The dump must follow the balance inserts so that it includes them; the search reads the
        // dump.
        call( STATUS, "<ns:createBalanceDump/>" );
        String found = call( STATUS, String.format( search, 0 ) );
        // Sorting by saldo must put st-2 at -950 ahead of st-3 at -700.
        assertTrue( found.indexOf( "<contractTitle>st-2</contractTitle><saldo>-950" ) < found.indexOf( "<contractTitle>st-3</contractTitle><saldo>-700" )
            && found.contains( "<contractTitle>st-3</contractTitle>" ), found );
        String belowLimit = call( STATUS, String.format( search, 1 ) );
        assertTrue( belowLimit.contains( "st-2" ) && !belowLimit.contains( "st-3" ), belowLimit );
    }

    @Test
    void groupChangeOfSeveralContracts()
        throws Exception
    {
        // Two contractId elements change both contracts in one request.
        change( "<contractId>7702</contractId><contractId>7703</contractId><statusId>3</statusId><dateFrom>2024-05-01T00:00:00</dateFrom>" );
        assertEquals( "[3, 3]", titles( "SELECT 0, status FROM contract WHERE id IN (7702, 7703)" ).toString() );
    }

    @Test
    void patternSavedListedOpenedAndDeleted()
        throws Exception
    {
        // pid=-1 creates a new pattern. The later checks expect limit=-100 back as closesumma
        // -100.00 and objects=5:2 as one object of type 5 with amount 2.
        String saved = xml( "contract", "action=UpdateContractPattern&pid=-1&title=st+pattern&limit=-100&status=4&dtl=0&objects=5:2&modules=1&labels=&web_menu_id=-1&plugins=" );
        // (?s) lets .* cross line breaks, so the whole reply collapses to the new id.
        String pid = saved.replaceAll( "(?s).*<data id=\"(\\d+)\".*", "$1" );
        assertTrue( xml( "contract", "action=ShowPattern&pid=-1" ).contains( "<item id=\"" + pid + "\" title=\"st pattern\"/>" ) );
        String info = xml( "contract", "action=GetPatternInfo&pid=" + pid );
        assertTrue( info.contains( "<object amount=\"2\" type=\"5\"/>" ) && info.contains( "<module mid=\"1\"/>" ), info );
        // The SOAP view of the same pattern must carry the status and limit sent in the form post.
        String pattern = call( "ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService", "<ns:contractPatternGet><id>" + pid + "</id></ns:contractPatternGet>" );
        assertTrue( pattern.contains( "status=\"4\"" ) && pattern.contains( "closesumma=\"-100.00\"" ), pattern );

        // the pattern editor: Восстановить shows the stored title again
        TransferManager.login( TestServer.url().replace( "/bgbilling", "" ), "admin", "admin" );
        // The editor loads its list from the server, so it needs the TransferManager login above.
        PatternEditor editor = new PatternEditor();
        JList<?> list = find( editor, JList.class ).get( 0 );
        // Selects the row whose IdTitle id equals the new pid, so editItem opens that pattern.
        for( int i = 0; i < list.getModel().getSize(); i++ )
        {
            if( ((IdTitle)list.getModel().getElementAt( i )).getId() == Integer.parseInt( pid ) )
            {
                list.setSelectedIndex( i );
            }
        }
        editor.editItem();
        // The first text field found in the editor is taken as the title field.
        JTextField title = find( editor, JTextField.class ).get( 0 );
        title.setText( "st pattern changed" );
        // Clicking "Восстановить" after the edit must bring back the stored title.
        find( editor, JButton.class ).stream().filter( button -> "Восстановить".equals( button.getText() ) ).findFirst().get().doClick();
        assertEquals( "st pattern", title.getText() );

        // an object row stays when its delete confirmation is closed by the window's close button
        PatternObjectsTabPanel objects = find( editor, PatternObjectsTabPanel.class ).get( 0 );
        // The objects table holds the pattern's single object row, which the delete attempt
        // targets.
        BGTable rows = find( objects, BGTable.class ).get( 0 );
        rows.setRowSelectionInterval( 0, 0 );
        // The click is queued with invokeLater rather than waited on, so the test thread stays
        // free to find and close the confirmation it opens.
        SwingUtilities.invokeLater( () -> find( objects, JButton.class ).stream().filter( button -> "delete".equals( button.getActionCommand() ) ).findFirst().get().doClick() );
        Window confirm = dialog( "Подтверждение удаления" );
        // WINDOW_CLOSING stands in for pressing the window's close button instead of answering the
        // dialog.
        SwingUtilities.invokeAndWait( () -> confirm.dispatchEvent( new WindowEvent( confirm, WindowEvent.WINDOW_CLOSING ) ) );
        // The empty task flushes the events queued by the close, so the row count is read after
        // the delete handler has finished.
        SwingUtilities.invokeAndWait( () -> {} );
        assertEquals( 1, rows.getRowCount() );

        // Deleting through SOAP must remove the database row, which the next line checks.
        call( "ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService", "<ns:contractPatternDelete><id>" + pid + "</id></ns:contractPatternDelete>" );
        assertTrue( titles( "SELECT 0, title FROM contract_pattern WHERE id=" + pid ).isEmpty() );
    }

    @Test
    void patternPluginsAreStoredOnce()
        throws Exception
    {
        // The plugins parameter is the URL-encoded form of <plugins><plugin id="7"/></plugins>.
        String saved = xml( "contract", "action=UpdateContractPattern&pid=-1&title=st+pattern+p&limit=0&plugins=%3Cplugins%3E%3Cplugin+id%3D%227%22%2F%3E%3C%2Fplugins%3E" );
        String info = xml( "contract", "action=GetPatternInfo&pid=" + saved.replaceAll( "(?s).*<data id=\"(\\d+)\".*", "$1" ) );
        // The plugins block must appear once, as saved, with no extra empty <plugins/> element
        // beside it.
        assertTrue( info.contains( "<plugins><plugin id=\"7\"/></plugins>" ) && !info.contains( "<plugins/>" ), info );
    }

    @Test
    void directoriesNamedNumbersAndReserveTypes()
        throws Exception
    {
        // Directory mode 17 with id=-1 creates an item; the pattern parameter is URL-encoded
        // ${param:1}.
        xml( "admin", "action=UpdateDirectoryItem&mode=17&id=-1&title=st+fio&pattern=%24%7Bparam%3A1%7D" );
        String comments = xml( "admin", "action=ListDirectory&mode=17" );
        // The $ and braces are escaped so the regex matches the stored pattern literally and keeps
        // only the row id.
        String id = comments.replaceAll( "(?s).*<row f0=\"(\\d+)\" f1=\"st fio\" f2=\"\\$\\{param:1\\}\"/>.*", "$1" );
        xml( "admin", "action=DeleteDirectoryItem&mode=17&id=" + id );
        assertFalse( xml( "admin", "action=ListDirectory&mode=17" ).contains( "st fio" ) );
        // A direct post is used because xml() would fail on the missing status="ok"; the reply
        // must name the unknown directory 99.
        assertTrue( body( post( admin, "/executer", "module=admin&action=ListDirectory&mode=99" ) ).contains( "Неизвестный справочник: 99" ) );

        String numbers = "ru.seltevo.bgbilling.kernel.contract.pattern.common.service.ContractPatternService";
        // No id is sent, so the call creates a named number with index 7 and 4 digits.
        call( numbers, "<ns:updateNamedNumber><namedNumber><title>st number</title><comment>c</comment><index>7</index><countNumber>4</countNumber></namedNumber></ns:updateNamedNumber>" );
        String list = call( numbers, "<ns:numedNumberPatternList/>" );
        String numberId = list.replaceAll( "(?s).*<id>(\\d+)</id><title>st number</title>.*", "$1" );
        // In the listed element, countNumber comes before index.
        assertTrue( list.contains( "<title>st number</title><comment>c</comment><countNumber>4</countNumber><index>7</index>" ), list );
        call( numbers, "<ns:deleteNamedNumber><id>" + numberId + "</id></ns:deleteNamedNumber>" );
        assertFalse( call( numbers, "<ns:numedNumberPatternList/>" ).contains( "st number" ) );

        // a new named number takes the index and digit count typed in its create dialog
        TransferManager.login( TestServer.url().replace( "/bgbilling", "" ), "admin", "admin" );
        NumberPatternEditor numbersEditor = new NumberPatternEditor();
        // The context must be set before newItem opens the create dialog.
        numbersEditor.setContext( new ClientContext( "contract", 0, 0, null ) );
        // newItem is queued on the event thread, since it opens the dialog that dialog() waits for
        // on the test thread.
        SwingUtilities.invokeLater( numbersEditor::newItem );
        Window create = dialog( "Создание именнованных номеров шаблонов" );
        List<IntTextField> fields = find( create, IntTextField.class );
        // Read before any field is set, so it shows whether the dialog opens with both number
        // fields editable.
        boolean typable = fields.get( 0 ).isEnabled() && fields.get( 1 ).isEnabled();
        // Typing and the OK click run on the event thread, in one task, and finish before the
        // database is read.
        SwingUtilities.invokeAndWait( () -> {
            find( create, BGTextField.class ).get( 0 ).setText( "st typed" );
            fields.get( 0 ).setText( "7" );
            fields.get( 1 ).setText( "4" );
            find( create, JButton.class ).stream().filter( button -> "OK".equals( button.getText() ) ).findFirst().get().doClick();
        } );
        assertTrue( typable );
        // `index` is back-quoted because it is a reserved word in MySQL.
        assertEquals( List.of( "7 4" ), titles( "SELECT 0, CONCAT(`index`, ' ', count_number) FROM contract_pattern_named_numbers WHERE title='st typed'" ) );

        String reserves = "ru.seltevo.bgbilling.kernel.contract.balance.common.service.ReserveService";
        // The update returns the new type's id in <return>.
        String reserveId = call( reserves, "<ns:reserveTypeUpdate><reserveType><title>st reserve</title><used>false</used></reserveType></ns:reserveTypeUpdate>" )
            .replaceAll( "(?s).*<return>(\\d+)</return>.*", "$1" );
        // Saved with used=false, the type must appear only when onlyUsed is false.
        assertTrue( call( reserves, "<ns:reserveTypeList><onlyUsed>false</onlyUsed></ns:reserveTypeList>" ).contains( "st reserve" ) );
        assertFalse( call( reserves, "<ns:reserveTypeList><onlyUsed>true</onlyUsed></ns:reserveTypeList>" ).contains( "st reserve" ) );
        call( reserves, "<ns:reserveTypeDelete><id>" + reserveId + "</id></ns:reserveTypeDelete>" );
        assertFalse( call( reserves, "<ns:reserveTypeList><onlyUsed>false</onlyUsed></ns:reserveTypeList>" ).contains( "st reserve" ) );
    }

    @Test
    void moduleConfigKeysAndSearch()
        throws Exception
    {
        // Module 0 gets st.email on 7701 and 7702 and st.phone on 7702 only; the key list and
        // search below rest on this spread.
        insert( "INSERT INTO contract_module_config (cid, mid, `key`, value) VALUES (7701, 0, 'st.email', 'a@b.ru'), (7702, 0, 'st.email', 'c@d.ru'), (7702, 0, 'st.phone', '+7')" );
        String config = "ru.seltevo.bgbilling.kernel.contract.config.common.service.ContractModuleConfigService";
        String keys = call( config, "<ns:getKeyList><moduleId>0</moduleId></ns:getKeyList>" );
        // Each key appears once, st.email before st.phone, even though two contracts hold
        // st.email.
        assertTrue( keys.contains( "<return>st.email</return><return>st.phone</return>" ), keys );
        // Filters by title prefix "st-" and key st.email and sorts by title descending, so st-2
        // comes before st-1, with two records and no phone row.
        String found = call( config, "<ns:searchContractModuleConfig><moduleId>0</moduleId><contractTitle>st-</contractTitle><keys>st.email</keys>"
            + "<sort>contractTitle desc</sort><page><pageIndex>1</pageIndex><pageSize>10</pageSize></page></ns:searchContractModuleConfig>" );
        assertTrue( found.indexOf( "<contractTitle>st-2</contractTitle>" ) < found.indexOf( "<contractTitle>st-1</contractTitle>" ) && !found.contains( "st.phone" )
            && found.contains( "<recordCount>2</recordCount>" ), found );
    }

    @Test
    void scriptLogsGlobalAndOfAContract()
        throws Exception
    {
        // 'st other' is stamped a minute earlier, so a title filter rather than the date tells the
        // two apart.
        insert( "INSERT INTO global_script_log (dt, title, data) VALUES (NOW(), 'st global', 'g1'), (NOW() - INTERVAL 1 MINUTE, 'st other', 'g2')" );
        insert( "INSERT INTO contract_script_log (cid, dt, title, data) VALUES (7701, NOW(), 'st a', 'c1'), (7702, NOW(), 'st a', 'c2')" );
        // Both ends are today at midnight, yet rows stamped NOW() are expected back, so the end
        // date covers the whole day.
        String period = "<period><dateFrom>" + LocalDate.now() + "T00:00:00</dateFrom><dateTo>" + LocalDate.now() + "T00:00:00</dateTo></period>";
        String global = call( "ru.seltevo.bgbilling.kernel.script.common.service.GlobalScriptService", "<ns:getGlobalScriptLogList>" + period
            + "<title>st global</title><page><pageIndex>1</pageIndex><pageSize>10</pageSize></page></ns:getGlobalScriptLogList>" );
        // Only g1 matches the title "st global", so recordCount is 1.
        assertTrue( global.contains( "<data>g1</data>" ) && !global.contains( "g2" ) && global.contains( "<recordCount>1</recordCount>" ), global );
        String contract = call( "ru.seltevo.bgbilling.kernel.contract.script.common.service.ContractScriptService", "<ns:getScriptLogList><contractId>7701</contractId>"
            + period + "<page><pageIndex>1</pageIndex><pageSize>10</pageSize></page></ns:getScriptLogList>" );
        // Rows share the title 'st a', so only the contract id keeps c2 out.
        assertTrue( contract.contains( "<data>c1</data>" ) && !contract.contains( "c2" ), contract );
    }

    /**
     * The runtime map follows the status change events; a check that asks for confirmation stops the first round.
     */
    @Test
    void runtimeFollowsStatusEventsAndTheConfirmRound()
        throws Exception
    {
        // Server-side classes called in-process below read the test server's setup through Setup.
        Setup.setSetup( TestServer.setup() );
        try( Connection con = TestServer.setup().getDBConnectionFromPool() )
        {
            // The runtime is fetched before the change, so the assertion shows that this same
            // object followed the status change event.
            ContractRuntime runtime = ContractRuntimeMap.getInstance().getContractRuntime( con, 7703 );
            ContractStatus status = new ContractStatus();
            status.setContractId( 7703 );
            status.setStatus( 4 );
            status.setDateFrom( new java.util.Date() );
            // User 1 makes the change, from the current date, to status 4.
            new ContractStatusManager( con ).changeStatus( status, 1 );
            assertEquals( 4, runtime.getStatus() );
        }

        // The listener answers result 2 with a message for 7701 until confirmConfirmed is set; it
        // is added to the shared EventProcessor for the rest of the run.
        EventProcessor.getInstance().addListener( ( ContractStatusChangingCheck e, ru.seltevo.bgbilling.kernel.event.EventListenerContext ctx ) -> {
            if( e.getContractId() == 7701 && !e.isConfirmChecked() )
            {
                e.setResult( 2 );
                e.setMessage( "Точно?" );
            }
        }, ContractStatusChangingCheck.class );
        Map<String, String> result = new HashMap<>();
        // Without confirmation the check returns false and fills the map with result "confirm" and
        // the listener's message.
        assertFalse( ServerStatusUtil.checkStatusChange( 7701, 1, 3, new java.util.Date(), null, "", false, result ) );
        assertEquals( "confirm", result.get( "result" ) );
        assertEquals( "Точно?", result.get( "message" ) );
        // With confirmChecked true the listener leaves the event alone, and the check passes.
        assertTrue( ServerStatusUtil.checkStatusChange( 7701, 1, 3, new java.util.Date(), null, "", true, new HashMap<>() ) );
    }

    /**
     * Wraps the given elements in changeContractStatus, adding comment "st" and confirmChecked
     * false, and fails unless the reply contains "ok".
     */
    static void change( String request )
        throws Exception
    {
        assertTrue( call( STATUS, "<ns:changeContractStatus>" + request + "<comment>st</comment><confirmChecked>false</confirmChecked></ns:changeContractStatus>" )
            .contains( "ok" ) );
    }

    /**
     * The dialog with this title once it shows, or null after 10 seconds.
     */
    static Window dialog( String title )
        throws Exception
    {
        Window found = null;
        // Scans every window each 100 ms for a showing Dialog whose title equals the given one
        // exactly.
        for( long end = System.currentTimeMillis() + 10000; found == null && System.currentTimeMillis() < end; Thread.sleep( 100 ) )
        {
            found = Stream.of( Window.getWindows() ).filter( window -> window.isShowing() && window instanceof Dialog && title.equals( ((Dialog)window).getTitle() ) )
                .findFirst().orElse( null );
        }
        return found;
    }

    /**
     * Posts the module and query as a form to /executer with the shared client, and fails unless
     * the reply carries status="ok".
     */
    static String xml( String module, String query )
        throws Exception
    {
        String reply = body( post( admin, "/executer", "module=" + module + "&" + query ) );
        assertTrue( reply.contains( "status=\"ok\"" ), reply );
        return reply;
    }

    /**
     * Sends the SOAP request to the interface with its derived namespace and fails on any HTTP
     * status other than 200, reporting the body.
     */
    static String call( String iface, String request )
        throws Exception
    {
        HttpResponse<String> reply = soap( admin, iface, namespace( iface ), request );
        assertEquals( 200, reply.statusCode(), reply.body() );
        return reply.body();
    }

    /**
     * The target namespace of the interface: its package reversed.
     */
    static String namespace( String iface )
    {
        String[] parts = iface.substring( 0, iface.lastIndexOf( '.' ) ).split( "\\." );
        StringBuilder result = new StringBuilder( "http://" );
        for( int i = parts.length - 1; i >= 0; i-- )
        {
            // Parts are joined by dots, and the last one appended, the package's first segment, is
            // followed by a slash.
            result.append( parts[i] ).append( i > 0 ? "." : "/" );
        }
        return result.toString();
    }
}
