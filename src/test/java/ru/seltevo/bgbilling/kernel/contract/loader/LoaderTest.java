/*
 * Runs the contract loader through its web service port: contracts are created from CSV text by a
 * JSON config that maps columns to a contract pattern, title, date and two parameters, and a
 * second utility converts a text parameter into a date parameter. data() clears leftovers, logs in
 * through TransferManager before the port is made, and seeds pattern 9760 with parameter
 * definitions 9761–9763. Every imported contract has a title starting "ld-", which removeThem()
 * uses to find and delete them with their values.
 */
package ru.seltevo.bgbilling.kernel.contract.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static seltevo.billing.server.TestServer.insert;
import static seltevo.billing.server.TestServer.titles;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.loader.common.service.LoaderService;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.server.TestServer;

/**
 * The loader on the test server: contracts imported from CSV by a pattern, and a parameter converted for all contracts.
 */
public class LoaderTest
{
    /**
     * Name of the import utility passed to doUtil with the CSV text and CONFIG.
     */
    static final String IMPORT = "ru.seltevo.bgbilling.kernel.contract.loader.server.utils.LoaderImportContractUtil";
    /**
     * Pattern 9760 drives creation; the "title" and "date" columns give title and start date, and
     * the "text" and "flag" columns fill parameters 9761 and 9762.
     */
    static final String CONFIG = "{\"contractPattern\":{\"contractPatternId\":9760},\"contractTitle\":{\"field\":\"title\"},\"contractDate\":{\"field\":\"date\"},"
        + "\"contractParams\":[{\"name\":\"text\",\"value\":9761},{\"name\":\"flag\",\"value\":9762}]}";
    /**
     * Inner joins show a contract only when it has both a text and a flag value, as title, date,
     * text and flag separated by spaces.
     */
    static final String PARAMETERS = "SELECT c.id, CONCAT(c.title, ' ', c.date1, ' ', t.val, ' ', f.val) FROM contract AS c"
        + " JOIN contract_parameter_type_1 AS t ON t.cid=c.id AND t.pid=9761 JOIN contract_parameter_type_5 AS f ON f.cid=c.id AND f.pid=9762";

    static LoaderService loader;

    @BeforeAll
    static void data()
        throws Exception
    {
        removeThem();
        // The login takes the server root, so "/bgbilling" is cut from the test URL.
        TransferManager.login( TestServer.url().replace( "/bgbilling", "" ), "admin", "admin" );
        loader = new ClientContext( "contract", 0, 0, null ).getPort( LoaderService.class );
        insert( "INSERT INTO contract_pattern SET id=9760, title='ld pattern', closesumma=0" );
        // 9763 is the date-type target of the conversion test, stored in
        // contract_parameter_type_6.
        insert( "INSERT INTO contract_parameters_pref (id, pt, title, sort, flags) VALUES (9761, 1, 'ld text', 1, 0), (9762, 5, 'ld flag', 2, 0), (9763, 6, 'ld date', 3, 0)" );
    }

    @AfterAll
    static void removeThem()
        throws Exception
    {
        for( String table : new String[] { "contract_parameter_type_1", "contract_parameter_type_5", "contract_parameter_type_6", "contract_status", "contract_status_log" } )
        {
            // Value rows are found through the contracts' titles, so they are deleted before the
            // contracts.
            insert( "DELETE FROM " + table + " WHERE cid IN (SELECT id FROM contract WHERE title LIKE 'ld-%')" );
        }
        insert( "DELETE FROM contract WHERE title LIKE 'ld-%'" );
        insert( "DELETE FROM contract_pattern WHERE id=9760" );
        insert( "DELETE FROM contract_parameters_pref WHERE id BETWEEN 9761 AND 9763" );
    }

    @Test
    void contractsAreImportedAndAParameterConverted()
        throws Exception
    {
        assertTrue( loader.getContractPatternList().stream().anyMatch( p -> p.getId() == 9760 && p.getTitle().equals( "ld pattern" ) ) );
        // The quoted cell "Petrov, Ivan" stays one cell despite its comma, and the quotes around
        // ld-2 are removed; dates 01.02.2026 become 2026-02-01 and the flags true/false become
        // 1/0.
        String csv = "title,date,text,flag\nld-1,01.02.2026,05.05.2026,true\n\"ld-2\",15.03.2026,\"Petrov, Ivan\",false\n";
        assertEquals( "Обработано  записей -> 2", loader.doUtil( IMPORT, csv, CONFIG ) );
        assertEquals( List.of( "ld-1 2026-02-01 05.05.2026 1", "ld-2 2026-03-15 Petrov, Ivan 0" ), titles( PARAMETERS + " ORDER BY c.title" ) );

        // The text "05.05.2026" of ld-1 becomes the date 2026-05-05; the text "Petrov, Ivan" of
        // ld-2 gives no date row, so one row is expected.
        loader.doUtil( "ru.seltevo.bgbilling.kernel.contract.loader.server.utils.LoaderParameterConvertUtil", "",
            "{\"sourceParameterId\":9761,\"targetParameterId\":9763}" );
        assertEquals( List.of( "2026-05-05" ), titles( "SELECT cid, val FROM contract_parameter_type_6 WHERE pid=9763 AND cid IN (SELECT id FROM contract WHERE title LIKE 'ld-%')" ) );
    }

    @Test
    void aLineEndingInAnEmptyCellIsImported()
        throws Exception
    {
        // Columns may come in any order; the trailing comma leaves the text cell empty, and the
        // contract is still created.
        assertEquals( "Обработано  записей -> 1", loader.doUtil( IMPORT, "title,date,flag,text\nld-4,01.02.2026,true,\n", CONFIG ) );
        assertEquals( List.of( "ld-4" ), titles( "SELECT id, title FROM contract WHERE title='ld-4'" ) );
    }

    @Test
    void aLineWithOtherColumnsIsReportedAndNotImported()
        throws Exception
    {
        // Two cells under a four-column header fail the whole call with a message quoting the
        // line, and no contract ld-3 is created.
        BGException e = assertThrows( BGException.class, () -> loader.doUtil( IMPORT, "title,date,text,flag\nld-3,01.02.2026\n", CONFIG ) );
        assertEquals( "Не совпадают количество столбцов в заголовке и в строке с данными\n[ld-3,01.02.2026]", e.getMessage() );
        assertEquals( List.of(), titles( "SELECT id, title FROM contract WHERE title='ld-3'" ) );
    }
}
