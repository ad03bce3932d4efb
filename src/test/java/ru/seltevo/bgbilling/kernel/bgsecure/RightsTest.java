/*
 * Checks users' rights on the test server using a permission kit, a role and a user that the
 * administrator creates over SOAP before all tests. Tests log in as that user with userClient and
 * expect some actions to be allowed and others refused. Several tests change the role, the kit or
 * the user and put back what the other tests expect, partly in finally blocks. The helpers call
 * and value send a SOAP request that must return 200 and pull one element out of the reply.
 */
package ru.seltevo.bgbilling.kernel.bgsecure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Users' rights on the test server: a user whose role has a permission kit with one action, made by
 * the administrator over RoleService and UserService as the client makes them.
 */
public class RightsTest
{
    /**
     * SOAP interface paths for role and user administration; NS is the namespace that call uses
     * for both.
     */
    static final String ROLE = "ru.seltevo.bgbilling.kernel.bgsecure.common.service.RoleService";
    static final String USER = "ru.seltevo.bgbilling.kernel.bgsecure.common.service.UserService";
    static final String NS = "http://service.common.bgsecure.kernel.bgbilling.seltevo.ru/";
    static final String DIRECTORY = "module=admin&action=GetAddressDirectory&mid=0&mode=5";

    /**
     * An administrator session shared by setup, teardown and the tests that change rights.
     */
    static HttpClient admin;
    static int kitId;
    static int roleId;
    static int userId;

    @BeforeAll
    static void roleWithKit()
        throws Exception
    {
        admin = client();
        login( admin );
        // what a broken earlier run may have left
        insert( "DELETE FROM user WHERE login='rt_user'" );
        insert( "DELETE FROM bgsecure_role WHERE title='rt role'" );
        insert( "DELETE FROM bgsecure_kit WHERE title='rt kit'" );
        // the kernel's action 84 is admin/GetAddressDirectory in server/actions/kernel.xml
        kitId = Integer.parseInt( value( call( admin, ROLE, "<ns:updatePermissionKit><permissionKit><title>rt kit</title>"
            + "<actions><mid>0</mid><actionID>84</actionID></actions></permissionKit></ns:updatePermissionKit>" ), "return" ) );
        // updateRole returns no id, so the role is looked up by its title on the next line.
        call( admin, ROLE, "<ns:updateRole><item><title>rt role</title><permissionKits><id>" + kitId + "</id></permissionKits></item></ns:updateRole>" );
        // titles returns the second column of each row, so the 0 fills the first column. MAX(id)
        // picks the newest role with this title.
        roleId = Integer.parseInt( titles( "SELECT 0, MAX(id) FROM bgsecure_role WHERE title='rt role'" ).get( 0 ) );
        userId = user( 0, 0, 0 );
        // The agent test below writes contract parameter rows of type 8 into this table.
        insert( "CREATE TABLE IF NOT EXISTS contract_parameter_type_8 (cid INT NOT NULL, pid INT NOT NULL, val INT NOT NULL)" );
    }

    @AfterAll
    static void removeThem()
        throws Exception
    {
        // The user goes first, because a role that still has users cannot be deleted, as
        // roleOfUserIsNotDeleted shows.
        call( admin, USER, "<ns:userDelete><id>" + userId + "</id></ns:userDelete>" );
        call( admin, ROLE, "<ns:deleteRoleById><roleId>" + roleId + "</roleId></ns:deleteRoleById>" );
        call( admin, ROLE, "<ns:deletePermissionKit><permissionKitId>" + kitId + "</permissionKitId></ns:deletePermissionKit>" );
        insert( "DELETE FROM contract_parameter_type_8 WHERE cid=987654" );
        insert( "DELETE FROM bgsecure_unreg_request WHERE action='RtMissing'" );
    }

    @Test
    void roleWithKitAllowsItsActionOnly()
        throws Exception
    {
        // Logs in as rt_user, whose role has only action 84 at this point.
        HttpClient client = userClient();
        assertTrue( body( post( client, "/executer", DIRECTORY ) ).startsWith( "<data status=\"ok\"><directory" ) );
        // The refusal names the user's id and the module and action that were asked for.
        assertEquals( "<data status=\"error\">[UserID #" + userId + "] Действие \"Ядро: admin/CountryEditor\" запрещено!</data>",
            body( post( client, "/executer", "module=admin&action=CountryEditor&mid=0" ) ) );
        HttpResponse<String> reply = soap( client, "ru.seltevo.oss.kernel.directories.address.common.service.AddressService",
            "http://service.common.address.directories.kernel.oss.seltevo.ru/", "<ns:searchCountryList/>" );
        assertEquals( 500, reply.statusCode() );
        assertTrue( reply.body().contains( "Действие \"Ядро: AddressService.searchCountryList\" запрещено!" ), reply.body() );

        // an action missing from the dictionary is not refused by the rights and is logged
        assertEquals( "<data status=\"error\">Действие не найдено: admin/RtMissing</data>", body( post( client, "/executer", "module=admin&action=RtMissing" ) ) );
        // The unknown action is logged with the id of the user who asked for it.
        assertEquals( String.valueOf( userId ), titles( "SELECT 0, user_id FROM bgsecure_unreg_request WHERE module_id='0' AND action='RtMissing'" ).get( 0 ) );
    }

    @Test
    void rangeMapsNeedTheirRight()
        throws Exception
    {
        String rangeMaps = "ru.seltevo.bgbilling.kernel.base.phone.common.service.RangeMapService";
        String ns = "http://service.common.phone.base.kernel.bgbilling.seltevo.ru/";
        // Before its kit holds the right, the user is refused rangeMapList.
        HttpResponse<String> reply = soap( userClient(), rangeMaps, ns, "<ns:rangeMapList/>" );
        // the refusal is the method's declared fault, so the client shows it as a BGException
        assertTrue( reply.body().contains( "Действие \"Ядро: RangeMapService.rangeMapList\" запрещено!</message></ns1:BGException>" ), reply.body() );

        // the kit gets the range map list (1404 in server/actions/kernel.xml)
        call( admin, ROLE, "<ns:updatePermissionKit><permissionKit><id>" + kitId + "</id><title>rt kit</title><actions><mid>0</mid><actionID>84</actionID></actions>"
            + "<actions><mid>0</mid><actionID>1404</actionID></actions></permissionKit></ns:updatePermissionKit>" );
        // The kit is sent whole with its id, and after this test it keeps action 1404 until
        // another test rewrites it. A fresh login is used to check the change.
        reply = soap( userClient(), rangeMaps, ns, "<ns:rangeMapList/>" );
        assertEquals( 200, reply.statusCode(), reply.body() );
    }

    @Test
    void childRoleLosingItsKitTakesTheRightFromTheParent()
        throws Exception
    {
        // the child's kit gives admin/CountryEditor (82 in server/actions/kernel.xml)
        int childKit = Integer.parseInt( value( call( admin, ROLE, "<ns:updatePermissionKit><permissionKit><title>rt child kit</title>"
            + "<actions><mid>0</mid><actionID>82</actionID></actions></permissionKit></ns:updatePermissionKit>" ), "return" ) );
        call( admin, ROLE, "<ns:updateRole><item><title>rt child</title><permissionKits><id>" + childKit + "</id></permissionKits></item></ns:updateRole>" );
        // The child role is found by title, as the main role is in setup.
        int child = Integer.parseInt( titles( "SELECT 0, MAX(id) FROM bgsecure_role WHERE title='rt child'" ).get( 0 ) );
        String parent = "<ns:updateRole><item><id>" + roleId + "</id><title>rt role</title><permissionKits><id>" + kitId + "</id></permissionKits>";
        String country = "module=admin&action=CountryEditor&mid=0";
        try
        {
            // Making the child a child of the user's role gives the user the child's CountryEditor
            // right.
            call( admin, ROLE, parent + "<children><id>" + child + "</id></children></item></ns:updateRole>" );
            HttpClient client = userClient();
            assertFalse( body( post( client, "/executer", country ) ).contains( "запрещено" ) );
            // Saving the child with no kits removes the right on the same logged-in client without
            // a new login.
            call( admin, ROLE, "<ns:updateRole><item><id>" + child + "</id><title>rt child</title></item></ns:updateRole>" );
            assertEquals( "<data status=\"error\">[UserID #" + userId + "] Действие \"Ядро: admin/CountryEditor\" запрещено!</data>",
                body( post( client, "/executer", country ) ) );
        }
        finally
        {
            // The parent is saved again without children before the child role and its kit are
            // deleted.
            call( admin, ROLE, parent + "</item></ns:updateRole>" );
            call( admin, ROLE, "<ns:deleteRoleById><roleId>" + child + "</roleId></ns:deleteRoleById>" );
            call( admin, ROLE, "<ns:deletePermissionKit><permissionKitId>" + childKit + "</permissionKitId></ns:deletePermissionKit>" );
        }
    }

    @Test
    void deletedActionGroupTakesItsRight()
        throws Exception
    {
        call( admin, ROLE, "<ns:updateBGSActionGroup><actionGroup><title>rt group</title><actions><mid>0</mid><actionID>82</actionID></actions>"
            + "</actionGroup></ns:updateBGSActionGroup>" );
        String groupId = titles( "SELECT 0, MAX(id) FROM bgsecure_action_group WHERE title='rt group'" ).get( 0 );
        String country = "module=admin&action=CountryEditor&mid=0";
        try
        {
            // The kit now reaches action 82 only through the group.
            call( admin, ROLE, "<ns:updatePermissionKit><permissionKit><id>" + kitId + "</id><title>rt kit</title><actions><mid>0</mid><actionID>84</actionID></actions>"
                + "<actionGroups><id>" + groupId + "</id></actionGroups></permissionKit></ns:updatePermissionKit>" );
            HttpClient client = userClient();
            assertFalse( body( post( client, "/executer", country ) ).contains( "запрещено" ) );
            // Deleting the group removes its action from the kit's rights on the same session.
            call( admin, ROLE, "<ns:deleteBGSActionGroup><actionGroup><id>" + groupId + "</id></actionGroup></ns:deleteBGSActionGroup>" );
            assertEquals( "<data status=\"error\">[UserID #" + userId + "] Действие \"Ядро: admin/CountryEditor\" запрещено!</data>",
                body( post( client, "/executer", country ) ) );
        }
        finally
        {
            // Repeats the delete so that the group is removed even when the body stopped early;
            // call requires a 200 reply here too.
            call( admin, ROLE, "<ns:deleteBGSActionGroup><actionGroup><id>" + groupId + "</id></actionGroup></ns:deleteBGSActionGroup>" );
        }
    }

    @Test
    void agentWorksWithItsContractsOnly()
        throws Exception
    {
        // Setting contractPid and contractCid to 5 makes the user an agent bound to parameter 5.
        user( userId, 0, 5 );
        HttpClient client = userClient();
        assertEquals( "<data status=\"error\">Запрещено работать с этим договором!</data>", body( post( client, "/executer", DIRECTORY + "&cid=987654" ) ) );
        // A row binding contract 987654 to parameter 5 with value 5 lets the agent work with that
        // contract.
        insert( "INSERT INTO contract_parameter_type_8 SET cid=987654, pid=5, val=5" );
        assertTrue( body( post( client, "/executer", DIRECTORY + "&cid=987654" ) ).startsWith( "<data status=\"ok\">" ) );
        // Resets the user, which only happens when both assertions above pass.
        user( userId, 0, 0 );
    }

    @Test
    void disabledUserIsRefused()
        throws Exception
    {
        HttpClient client = userClient();
        // Disabling the user after login makes the existing session be treated as not logged in.
        user( userId, 1, 0 );
        assertEquals( "<data status=\"error\">Необходимо войти в систему</data>", body( post( client, "/executer", DIRECTORY ) ) );
        user( userId, 0, 0 );
    }

    @Test
    void roleOfUserIsNotDeleted()
        throws Exception
    {
        // soap is used directly here, because call would fail on the expected 500 reply.
        HttpResponse<String> reply = soap( admin, ROLE, NS, "<ns:deleteRoleById><roleId>" + roleId + "</roleId></ns:deleteRoleById>" );
        assertEquals( 500, reply.statusCode() );
        assertTrue( reply.body().contains( "<faultstring>Роль используется у пользователей: rt user</faultstring>" ), reply.body() );
    }

    @Test
    void recordingKeepsTheUsersActions()
        throws Exception
    {
        call( admin, ROLE, "<ns:startRecordingActions><userId>" + userId + "</userId><title>rt rec</title></ns:startRecordingActions>" );
        body( post( userClient(), "/executer", DIRECTORY ) );
        // Stopping the recording returns the log, which must hold action 84 from the request
        // above.
        String log = call( admin, ROLE, "<ns:stopRecordingActions><user>" + userId + "</user></ns:stopRecordingActions>" );
        assertTrue( log.contains( "<actionId>84</actionId>" ) && log.contains( "<endRecordingTime>" ), log );
        insert( "DELETE FROM bgsecure_record_log WHERE title='rt rec'" );
    }

    @Test
    void actionsTreeListsTheKernel()
        throws Exception
    {
        String reply = body( post( admin, "/executer", "module=admin.bgsecure&action=GetAllModuleActions" ) );
        assertTrue( reply.contains( "<actions id=\"0\" title=\"Основной модуль\">" ) && reply.contains( "title=\"admin/GetAddressDirectory\"" ), reply );
    }

    @Test
    void actionsTreeFromCacheAsLoaded()
        throws Exception
    {
        // Two successive calls must return identical text.
        String first = body( post( admin, "/executer", "module=admin.bgsecure&action=GetAllModuleActions" ) );
        assertEquals( first, body( post( admin, "/executer", "module=admin.bgsecure&action=GetAllModuleActions" ) ) );
        assertTrue( first.startsWith( "<data status=\"ok\"><actions " ), first );
    }

    @Test
    void aboutTellsVersionAndNoLicence()
        throws Exception
    {
        // The about text holds JSON with a version string, and confirmed is false without a
        // licence.
        String about = value( call( admin, "ru.seltevo.bgbilling.kernel.admin.license.common.service.LicenseService", "<ns:aboutGet/>" ), "return" );
        assertTrue( about.contains( "\"versionstring\"" ) && about.contains( "\"confirmed\":false" ), about );
    }

    /**
     * Creates (id 0) or changes the test user (password rt), returns its id.
     */
    static int user( int id, int status, int agent )
        throws Exception
    {
        // id 0 creates the user. agent is written into both contractPid and contractCid, and the
        // value of the return element is the user's id.
        return Integer.parseInt( value( call( admin, USER, "<ns:userUpdate><user><id>" + id + "</id><name>rt_user</name><title>rt user</title>"
            + "<status>" + status + "</status><roleId>" + roleId + "</roleId><contractPid>" + agent + "</contractPid><contractCid>" + agent
            + "</contractCid></user><pswd>rt</pswd></ns:userUpdate>" ), "return" ) );
    }

    static HttpClient userClient()
        throws Exception
    {
        // Each call makes a new session, asserting that the login succeeded.
        HttpClient client = client();
        assertEquals( "<data status=\"ok\"/>", body( post( client, "/login", "user=rt_user&pswd=rt" ) ) );
        return client;
    }

    static String call( HttpClient client, String iface, String body )
        throws Exception
    {
        // Only the licence interface has its own namespace; every other interface here uses NS.
        HttpResponse<String> reply = soap( client, iface, iface.contains( "license" ) ? "http://service.common.license.admin.kernel.bgbilling.seltevo.ru/" : NS, body );
        assertEquals( 200, reply.statusCode(), reply.body() );
        return reply.body();
    }

    static String value( String xml, String element )
    {
        // The non-greedy group takes the first element's text, so "<return>12</return>" gives
        // "12". The test fails if the element is missing.
        Matcher m = Pattern.compile( "<" + element + ">(.*?)</" + element + ">" ).matcher( xml );
        assertTrue( m.find(), xml );
        return m.group( 1 );
    }
}
