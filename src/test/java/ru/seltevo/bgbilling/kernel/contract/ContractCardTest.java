/*
 * Exercises the contract card's parameter screens on a running test server through two channels:
 * xml() posts an XML action to /executer with module=contract and fails on an error status, while
 * call() sends a SOAP request to a contract service and fails on any HTTP status other than 200.
 * contracts() first runs removeThem() and then seeds contracts 9601–9603, parameter definitions
 * 9601–9607, a parameter group, a list item and a comment pattern. removeThem() also runs after
 * the class, so a broken run leaves nothing behind. Nothing is cleaned between tests, so values
 * one test writes to contracts 9602 and 9603 stay visible to the others.
 */
package ru.seltevo.bgbilling.kernel.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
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
import java.time.Duration;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The contract card's Parameters tab on the test server: the XML actions and web services the client calls.
 */
public class ContractCardTest
{
    /**
     * Interface names that call() hands to TestServer.soap; they select which web service handles
     * the request.
     */
    static final String CONTRACT = "ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractService";
    static final String PARAMETER = "ru.seltevo.bgbilling.kernel.contract.api.common.service.ContractParameterService";
    /**
     * Namespace passed with every SOAP request; the request bodies write their elements with the
     * ns: prefix.
     */
    static final String NS = "http://service.common.api.contract.kernel.bgbilling.seltevo.ru/";

    /**
     * Logged in once in contracts() and then shared by xml(), call() and the direct posts, so
     * every request runs with the admin's rights.
     */
    static HttpClient admin;

    @BeforeAll
    static void contracts()
        throws Exception
    {
        // Clears rows an aborted earlier run may have left, because the INSERTs below use fixed
        // ids that would otherwise collide.
        removeThem();
        admin = client();
        login( admin );
        // Only 9601 gets title_pattern_id 9601, the pattern inserted below, so only its comment is
        // rebuilt when its parameters or customer change.
        insert( "INSERT INTO contract (id, title, date1, comment, title_pattern_id) VALUES (9601, 'cc-1', '2024-01-01', '', 9601), (9602, 'cc-2', '2024-01-01', '', 0), (9603, 'cc-3', '2024-01-01', '', 0)" );
        // The pt values match the calls the tests make: 1 is written by UpdateParameterType1 and
        // reported as pt="1", 5 as the flag, 7 as lists (9607 has no items, so it only ever holds
        // an own value), 2 as the address, 4 as the service and 3 as the e-mail checked in
        // wrongValuesAreRefused.
        insert( "INSERT INTO contract_parameters_pref (id, pt, title, sort, flags) VALUES (9601, 1, 'cc text', 1, 1), (9602, 5, 'cc flag', 2, 0),"
            + " (9603, 7, 'cc list', 3, 1), (9604, 2, 'cc address', 4, 0), (9605, 4, 'cc service', 5, 0), (9606, 3, 'cc email', 6, 0), (9607, 7, 'cc list 2', 7, 0)" );
        insert( "INSERT INTO contract_parameter_group_name (id, title) VALUES (9601, 'cc group')" );
        // The group holds only parameter 9602, so a card bound to it lists the flag and not the
        // text parameter.
        insert( "INSERT INTO contract_parameter_group (gid, pid) VALUES (9601, 9602)" );
        // 'red' is the one item of list parameter 9603; picking item 9601 by id yields it.
        insert( "INSERT INTO contract_parameter_type_7_values (id, pid, title) VALUES (9601, 9603, 'red')" );
        // The comment becomes the value of parameter 9601, then " / ", then the customer's last
        // name; the text and customer tests check each side separately.
        insert( "INSERT INTO contract_comment_patterns (id, title, pattern) VALUES (9601, 'cc', '${param_9601} / ${customer/fiz/last_name}')" );
    }

    @AfterAll
    static void removeThem()
        throws Exception
    {
        // All these value and log tables are keyed by pid, so one range covering the seeded ids
        // 9601–9607 empties them.
        for( String table : new String[] { "contract_parameter_type_1", "contract_parameter_type_1_log", "contract_parameter_type_5", "contract_parameter_type_7",
            "contract_parameter_type_7_log", "contract_parameter_type_2", "contract_parameter_type_4" } )
        {
            insert( "DELETE FROM " + table + " WHERE pid BETWEEN 9600 AND 9700" );
        }
        insert( "DELETE FROM contract WHERE id BETWEEN 9600 AND 9700" );
        insert( "DELETE FROM contract_parameters_pref WHERE id BETWEEN 9600 AND 9700" );
        insert( "DELETE FROM contract_parameter_group_name WHERE id=9601" );
        insert( "DELETE FROM contract_parameter_group WHERE gid=9601" );
        insert( "DELETE FROM contract_parameter_type_7_values WHERE pid=9603" );
        // The directory row from the address test has a generated id, so it is found by its title.
        insert( "DELETE FROM contract_parameter_type_4_directory WHERE title='cc person'" );
        insert( "DELETE FROM contract_comment_patterns WHERE id=9601" );
        // The customer and its log are found only through customer_link, so they must go before
        // the links; deleting the links first would leave both unreachable.
        insert( "DELETE FROM customer_log WHERE customer_id IN (SELECT customer_id FROM customer_link WHERE contract_id BETWEEN 9600 AND 9700)" );
        insert( "DELETE FROM customer WHERE id IN (SELECT customer_id FROM customer_link WHERE contract_id BETWEEN 9600 AND 9700)" );
        insert( "DELETE FROM customer_link WHERE contract_id BETWEEN 9600 AND 9700" );
    }

    @Test
    void parametersAreListedEditedAndTheirHistoryCleared()
        throws Exception
    {
        // Sets text parameter 9601 and flag 9602 on contract 9601; all=1&list=1 then returns every
        // parameter together with the list of groups.
        xml( "action=UpdateParameterType1&cid=9601&pid=9601&value=Ivanov" );
        xml( "action=UpdateParameterType5&cid=9601&pid=9602&value=1" );
        String all = xml( "action=ContractParameters&cid=9601&all=1&list=1" );
        assertTrue( all.contains( "<item pid=\"9601\" pt=\"1\" title=\"cc text\" value=\"Ivanov\"/>" ) && all.contains( "<item pid=\"9602\" pt=\"5\" title=\"cc flag\" value=\"1\"/>" ), all );
        assertTrue( all.contains( "<item id=\"9601\" title=\"cc group\"/>" ), all );

        // Binding the contract to group 9601 narrows the card to that group's parameters, with the
        // condel element naming the group ahead of them.
        xml( "action=SetGrContract&cid=9601&pgid=9601" );
        String group = xml( "action=ContractParameters&cid=9601" );
        assertTrue( group.contains( "<condel pgid=\"9601\"/><parameters><item pid=\"9602\"" ) && !group.contains( "pid=\"9601\"" ), group );

        // the text parameter keeps history, and its change rebuilds the comment by the contract's pattern
        assertTrue( call( CONTRACT, "<ns:contractParameterHistoryList><contractId>9601</contractId><parameterId>9601</parameterId><parameterType>1</parameterType>"
            + "</ns:contractParameterHistoryList>" ).contains( "<value>Ivanov</value>" ) );
        // The text change rebuilt the comment as "Ivanov / " plus the last name, which is empty
        // unless the customer test has already run, so only the prefix is checked.
        assertTrue( titles( "SELECT 0, comment FROM contract WHERE id=9601" ).get( 0 ).startsWith( "Ivanov / " ) );
        // Clearing by cid, pid and pt empties the text log for this contract.
        xml( "action=ClearParameterHistory&cid=9601&pid=9601&pt=1" );
        assertTrue( titles( "SELECT 0, val FROM contract_parameter_type_1_log WHERE cid=9601" ).isEmpty() );
    }

    @Test
    void listValueOwnValueAndItsRemoval()
        throws Exception
    {
        // The three list() calls pick item 9601, set the own value "own" with item 0, and then
        // clear the value with -1.
        list( 9603, 9601, "" );
        assertEquals( "red", value( 9603 ) );
        list( 9603, 0, "own" );
        assertEquals( "own", value( 9603 ) );
        list( 9603, -1, "" );
        assertEquals( "", value( 9603 ) );
        // Each change leaves a log row; nulls become empty strings, so the rows read "[id=9601]
        // red", "[id=0] own" and "[id=] ". They are sorted as strings, and '0' < '9' < ']' gives
        // the expected order.
        assertEquals( "[id=0] own,[id=9601] red,[id=] ", String.join( ",", titles( "SELECT 0, concat('[id=', IFNULL(val, ''), '] ', IFNULL(title, '')) AS v"
            + " FROM contract_parameter_type_7_log WHERE cid=9602 ORDER BY v" ) ) );
    }

    @Test
    void copyReplacesOrAddsOnlyMissing()
        throws Exception
    {
        // Contract 9602 is the copy source with text "from" and flag 1; target 9603 already has
        // text "mine".
        xml( "action=UpdateParameterType1&cid=9602&pid=9601&value=from" );
        xml( "action=UpdateParameterType5&cid=9602&pid=9602&value=1" );
        xml( "action=UpdateParameterType1&cid=9603&pid=9601&value=mine" );
        // Mode add fills only parameters the target lacks: the text stays "mine" and the flag 1 is
        // added, which reads "[mine, 1]" when ordered by pid 9601, 9602.
        xml( "action=CopyContractParameters&cid=9603&fromContractId=9602&mode=add&pids=9601,9602" );
        assertEquals( "[mine, 1]", titles( "SELECT 0, val FROM (SELECT val, pid FROM contract_parameter_type_1 WHERE cid=9603 UNION ALL"
            + " SELECT val, pid FROM contract_parameter_type_5 WHERE cid=9603) AS v ORDER BY pid" ).toString() );
        // list parameters: an item of the list and an own value
        list( 9603, 9601, "" );
        // Gives the source's empty list 9607 an own value, so the replace copy below carries both
        // a picked item and a free value.
        list( 9607, 0, "своё значение" );
        // Mode replace overwrites the target's text with "from" and copies both list values.
        xml( "action=CopyContractParameters&cid=9603&fromContractId=9602&mode=replace&pids=9601,9603,9607" );
        assertEquals( "from", titles( "SELECT 0, val FROM contract_parameter_type_1 WHERE cid=9603" ).get( 0 ) );
        assertEquals( "red", value( 9603, 9603 ) );
        assertEquals( "своё значение", value( 9607, 9603 ) );
    }

    @Test
    void addressIsCheckedForDuplicatesAndServicedByAPerson()
        throws Exception
    {
        // The returned id of the new house is used in the address, the duplicate check and the
        // house info request.
        int house = insert( "INSERT INTO address_house SET streetid=0, house=7, frac=''" );
        try
        {
            // %d is filled with the contract id by String.format; the same address is later
            // checked for another contract.
            String address = "<ns:contractParameterAddressUpdate><contractId>%d</contractId><parameter><entitySpecAttrId>9604</entitySpecAttrId><houseId>" + house
                + "</houseId><flat>5</flat><room></room><pod>1</pod><floor>2</floor><title>h7-5</title></parameter></ns:contractParameterAddressUpdate>";
            call( CONTRACT, String.format( address, 9602 ) );
            assertEquals( "h7-5", value( 9604, 9602 ) );
            // Asks whether contract 9603 may use the same house and flat; the reply names contract
            // cc-2, counts one match and reports status duplicate.
            String duplicate = xml( "action=CheckAddressInfo&cid=9603&pid=9604&hid=" + house + "&flat=5&room=" );
            assertTrue( duplicate.startsWith( "<data contract=\"cc-2\" count=\"1\" status=\"duplicate\"" ), duplicate );

            int person = insert( "INSERT INTO contract_parameter_type_4_directory SET title='cc person'" );
            // The value "9604=<person>;" ties address parameter 9604 to the new directory entry;
            // the service list then shows the address title under that entry's id.
            xml( "action=UpdateServiceInfo&cid=9602&pid=9605&value=9604=" + person + ";" );
            String services = xml( "action=ServiceList&cid=9602&pid=9605" );
            assertTrue( services.contains( "<item id=\"9604\" sid=\"" + person + "\" title=\"h7-5\"/>" ), services );
            assertEquals( "cc person: 1", value( 9605, 9602 ) );
            // The admin module's house info for the inserted house is expected to carry the house
            // number 7 in attribute f6.
            String houseInfo = body( post( admin, "/executer", "module=admin&action=GetHouseInfo&houseid=" + house ) );
            assertTrue( houseInfo.contains( "f6=\"7\"" ), houseInfo );
        }
        finally
        {
            // Deleted in finally so the house row goes even when an assertion fails.
            insert( "DELETE FROM address_house WHERE id=" + house );
        }
    }

    @Test
    void customerOfContractAndItsFields()
        throws Exception
    {
        // Creates a customer for contract 9601; element() extracts its id from the <return>
        // element.
        String id = element( call( PARAMETER, "<ns:customerNewSet><contractId>9601</contractId></ns:customerNewSet>" ), "return" );
        call( PARAMETER, "<ns:customerParameterUpdate><customerId>" + id + "</customerId><fieldKey>/customer/fiz/last_name</fieldKey><text>Petrov</text></ns:customerParameterUpdate>" );
        String customer = element( call( PARAMETER, "<ns:customerParameterGet><contractId>9601</contractId></ns:customerParameterGet>" ), "return" );
        // The customer comes back as JSON text inside <return>, with the last name nested under
        // customer/fiz.
        assertTrue( customer.contains( "\"customer\":{\"fiz\":{\"last_name\":\"Petrov\"}}" ), customer );
        // Setting the last name rebuilt contract 9601's comment through the pattern's
        // ${customer/fiz/last_name} part.
        assertTrue( titles( "SELECT 0, comment FROM contract WHERE id=9601" ).get( 0 ).endsWith( " / Petrov" ) );

        // The filter value "Petr" is a prefix of "Petrov"; the customer found must show one linked
        // contract.
        String found = call( CONTRACT, "<ns:searchCustomerList><customerType>FIZ_CUSTOMER</customerType><filters><key>/customer/fiz/last_name</key><value>Petr</value></filters>"
            + "<page><pageIndex>1</pageIndex><pageSize>10</pageSize></page></ns:searchCustomerList>" );
        assertTrue( found.contains( "<id>" + id + "</id>" ) && found.contains( "<contractCount>1</contractCount>" ), found );
    }

    @Test
    void aCustomerWithoutARowIsNotWaitedFor()
    {
        // Customer id 0 has no row; assertTimeoutPreemptively runs the call on another thread and
        // fails the test if it has not returned within 30 seconds.
        assertTimeoutPreemptively( Duration.ofSeconds( 30 ), () -> call( PARAMETER,
            "<ns:customerParameterUpdate><customerId>0</customerId><fieldKey>/customer/fiz/last_name</fieldKey><text>Petrov</text></ns:customerParameterUpdate>" ) );
    }

    @Test
    void customAddressesOnTheAddressParametersScreen()
        throws Exception
    {
        // A free-text address with houseId 0 on contract 9603 makes a custom address for the admin
        // screen.
        call( CONTRACT, "<ns:contractParameterUpdate><contractId>9603</contractId><parameter xsi:type=\"ns:entityAttrAddress\" xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\">"
            + "<entitySpecAttrId>9604</entitySpecAttrId><houseId>0</houseId><title>free text 9603</title></parameter></ns:contractParameterUpdate>" );
        String init = body( post( admin, "/executer", "module=admin&action=AddressCustomInit" ) );
        // The init lists parameter 9604 under contract_address, with a count from 1 to 9 in
        // parentheses after its title.
        assertTrue( init.matches( ".*<contract_address>.*<item id=\"9604\" title=\"cc address \\([1-9]\\)\"/>.*" ), init );
        // First page of 25 rows; exactly one record, the free-text address of 9603, is expected.
        String table = body( post( admin, "/executer", "module=admin&action=AddressCustomEditor&whoseParam=contract&pid=9604&pageIndex=1&pageSize=25" ) );
        assertTrue( table.contains( "address=\"free text 9603\"" ) && table.contains( "contractId=\"9603\"" ) && table.contains( "recordCount=\"1\"" ), table );
    }

    @Test
    void subContractsWithTheirSuper()
        throws Exception
    {
        // Makes 9603 a sub-contract of 9601; with subMode -1 and withSuperCid the list holds 9601
        // itself before 9603, and not 9602.
        insert( "UPDATE contract SET scid=9601, sub_mode=1 WHERE id=9603" );
        String list = call( CONTRACT, "<ns:contractSubList><contractId>9601</contractId><subMode>-1</subMode><withSuperCid>true</withSuperCid></ns:contractSubList>" );
        assertTrue( list.matches( ".*<id>9601</id>.*<id>9603</id>.*" ) && !list.contains( "<id>9602</id>" ), list );
    }

    @Test
    void wrongValuesAreRefused()
        throws Exception
    {
        // soap() is used directly instead of call(), because the refusal comes back as a fault
        // whose status is not 200.
        HttpResponse<String> reply = soap( admin, CONTRACT, NS, "<ns:contractParameterUpdate><contractId>9601</contractId><parameter xsi:type=\"ns:entityAttrEmail\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"><entitySpecAttrId>9606</entitySpecAttrId><contactList><value>no-at-sign</value></contactList>"
            + "</parameter></ns:contractParameterUpdate>" );
        assertTrue( reply.body().contains( "<faultstring>Неверный адрес e-mail: no-at-sign</faultstring>" ), reply.body() );
        // Type 8 is posted without xml(), and the exact reply is compared: a message-status
        // refusal.
        assertEquals( "<data status=\"message\">Не выбран договор</data>", body( post( admin, "/executer", "module=contract&action=UpdateParameterType8&cid=9601&pid=9601&value=0" ) ) );
    }

    @Test
    void parameterTheUserMayNotWriteIsRefused()
        throws Exception
    {
        String role = "ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService";
        String user = "ru.seltevo.bgbilling.kernel.bgsecure.common.service.UserService";
        String ns = "http://service.common.bgsecure.kernel.bgbilling.seltevo.ru/";
        // actions 601, 603 of server/actions/kernel.xml: contract/ContractParameters, UpdateParameterType1; parameter 9601: read yes, write no
        String kit = element( body( soap( admin, role, ns, "<ns:updatePermissionKit><permissionKit><title>cc kit</title><actions><mid>0</mid><actionID>601</actionID></actions>"
            + "<actions><mid>0</mid><actionID>603</actionID></actions><pids>9601:1:2</pids></permissionKit></ns:updatePermissionKit>" ) ), "return" );
        body( soap( admin, role, ns, "<ns:updateRole><item><title>cc role</title><permissionKits><id>" + kit + "</id></permissionKits></item></ns:updateRole>" ) );
        // The role id is taken as the highest id with this title rather than from the updateRole
        // reply.
        String roleId = titles( "SELECT 0, MAX(id) FROM bgsecure_role WHERE title='cc role'" ).get( 0 );
        String userId = element( body( soap( admin, user, ns, "<ns:userUpdate><user><id>0</id><name>cc_user</name><title>cc user</title><status>0</status><roleId>" + roleId
            + "</roleId></user><pswd>cc</pswd></ns:userUpdate>" ) ), "return" );
        try
        {
            // A fresh client so the login below does not replace the admin session used by the
            // other tests.
            HttpClient client = client();
            assertEquals( "<data status=\"ok\"/>", body( post( client, "/login", "user=cc_user&pswd=cc" ) ) );
            // The action itself is allowed by the kit, yet the write to parameter 9601 is refused
            // with a message naming it.
            assertEquals( "<data status=\"message\">Нет права на изменение параметра #9601</data>",
                body( post( client, "/executer", "module=contract&action=UpdateParameterType1&cid=9602&pid=9601&value=no" ) ) );
            // The same parameter is still listed, since reading it is granted.
            assertTrue( body( post( client, "/executer", "module=contract&action=ContractParameters&cid=9602&all=1" ) ).contains( "pid=\"9601\"" ) );
        }
        finally
        {
            // Cleanup runs in the reverse order of creation (user, then role, then kit) even when
            // an assertion fails.
            body( soap( admin, user, ns, "<ns:userDelete><id>" + userId + "</id></ns:userDelete>" ) );
            body( soap( admin, role, ns, "<ns:deleteRoleById><roleId>" + roleId + "</roleId></ns:deleteRoleById>" ) );
            body( soap( admin, role, ns, "<ns:deletePermissionKit><permissionKitId>" + kit + "</permissionKitId></ns:deletePermissionKit>" ) );
        }
    }

    /**
     * Always writes to contract 9602; value 0 with customValue sets an own value, and -1 clears
     * the value.
     */
    static void list( int pid, int value, String own )
        throws Exception
    {
        call( CONTRACT, "<ns:contractParameterListUpdate><contractId>9602</contractId><parameter><entitySpecAttrId>" + pid + "</entitySpecAttrId><value>" + value
            + "</value><customValue>" + own + "</customValue></parameter></ns:contractParameterListUpdate>" );
    }

    /**
     * Reads from contract 9602, the contract list() writes to.
     */
    static String value( int pid )
        throws Exception
    {
        return value( pid, 9602 );
    }

    /**
     * The value shown on the card.
     */
    static String value( int pid, int cid )
        throws Exception
    {
        // The value is cut out of the card's item list: from the item with this id, up to the next
        // `value="` (7 characters, skipped by +7) and the next `"/>`.
        String list = xml( "action=GetContractParameterList&cid=" + cid );
        int start = list.indexOf( "<item id=\"" + pid + "\"" );
        // With no item for pid, start is -1 and both searches begin at 0, so the first item's
        // value is returned.
        return list.substring( list.indexOf( "value=\"", start ) + 7, list.indexOf( "\"/>", start ) );
    }

    static String xml( String query )
        throws Exception
    {
        String reply = body( post( admin, "/executer", "module=contract&" + query ) );
        // The reply is returned only when it has no status="error"; message replies pass.
        assertTrue( !reply.contains( "status=\"error\"" ), reply );
        return reply;
    }

    static String call( String iface, String request )
        throws Exception
    {
        HttpResponse<String> reply = soap( admin, iface, NS, request );
        // The reply body is the failure message, so a SOAP fault shows its text in the test
        // report.
        assertEquals( 200, reply.statusCode(), reply.body() );
        return reply.body();
    }

    static String element( String xml, String name )
    {
        // Takes the text between the first opening and first closing tag; +2 skips "<" and ">", so
        // for "return" the text starts 8 characters after the tag's start.
        return xml.substring( xml.indexOf( "<" + name + ">" ) + name.length() + 2, xml.indexOf( "</" + name + ">" ) );
    }
}
