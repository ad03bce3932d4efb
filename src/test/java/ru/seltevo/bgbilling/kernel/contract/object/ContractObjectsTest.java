/*
 * Checks contract objects and their parameter values on contract 9750 through two web service
 * ports, objects and values, plus XML actions of module contract.object posted by the admin
 * client. Object type 9750 has four parameters: text with history, list, date and flag. data()
 * clears leftovers, logs in both through the admin client and through TransferManager, makes the
 * ports, and seeds the contract, the type, the parameters and one list value. Each test creates
 * its own object with newObject, so tests do not depend on each other's objects.
 */
package ru.seltevo.bgbilling.kernel.contract.object;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static seltevo.billing.server.TestServer.body;
import static seltevo.billing.server.TestServer.insert;
import static seltevo.billing.server.TestServer.post;

import java.net.http.HttpClient;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.object.common.bean.ContractObject;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectParameterService;
import ru.seltevo.bgbilling.kernel.contract.object.common.service.ContractObjectService;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.server.TestServer;

/**
 * The contract card's Objects tab on the test server: the web services and XML actions ContractObjectEditor and ObjectParamEditor call.
 */
public class ContractObjectsTest
{
    /**
     * Admin client for the XML actions; the two ports are made from one ClientContext after the
     * TransferManager login.
     */
    static HttpClient admin;
    static ContractObjectService objects;
    static ContractObjectParameterService values;

    @BeforeAll
    static void data()
        throws Exception
    {
        removeThem();
        admin = TestServer.client();
        TestServer.login( admin );
        TransferManager.login( TestServer.url().replace( "/bgbilling", "" ), "admin", "admin" );
        ClientContext context = new ClientContext( "contract", 0, 0, null );
        objects = context.getPort( ContractObjectService.class );
        values = context.getPort( ContractObjectParameterService.class );
        insert( "INSERT INTO contract (id, title, date1, comment) VALUES (9750, 'obj-1', '2024-01-01', '')" );
        insert( "INSERT INTO object_type (id, title) VALUES (9750, 'obj type')" );
        // Only 9751 has history 1, the parameter the history test writes and clears; the type
        // numbers match the text, list, date and flag update methods used below.
        insert( "INSERT INTO object_param (id, title, type, history) VALUES (9751, 'obj text', 1, 1), (9752, 'obj list', 2, 0), (9753, 'obj date', 3, 0), (9754, 'obj flag', 5, 0)" );
        // pos gives the order text, list, date, flag that parameters() output follows.
        insert( "INSERT INTO object_type_param (type_id, param_id, pos) VALUES (9750, 9751, 1), (9750, 9752, 2), (9750, 9753, 3), (9750, 9754, 4)" );
        insert( "INSERT INTO object_param_list_value (id, param_id, title) VALUES (9750, 9752, 'gold')" );
    }

    @AfterAll
    static void removeThem()
        throws Exception
    {
        // Each parameter type has its own value table, keyed by param_id.
        for( String table : new String[] { "text", "text_log", "list", "date", "flag" } )
        {
            insert( "DELETE FROM object_param_value_" + table + " WHERE param_id BETWEEN 9751 AND 9754" );
        }
        insert( "DELETE FROM object WHERE cid=9750" );
        insert( "DELETE FROM contract WHERE id=9750" );
        insert( "DELETE FROM object_type WHERE id=9750" );
        insert( "DELETE FROM object_type_param WHERE type_id=9750" );
        insert( "DELETE FROM object_param WHERE id BETWEEN 9751 AND 9754" );
        insert( "DELETE FROM object_param_list_value WHERE id=9750" );
    }

    /**
     * Dates are given as dd.MM.yyyy; the value contractObjectUpdate returns is used as the new
     * object's id.
     */
    static int newObject( String title, String from, String to )
        throws Exception
    {
        ContractObject object = new ContractObject();
        object.setContractId( 9750 );
        object.setTypeId( 9750 );
        object.setTitle( title );
        object.setDateFrom( TimeUtils.parseDate( from, "dd.MM.yyyy" ) );
        object.setDateTo( TimeUtils.parseDate( to, "dd.MM.yyyy" ) );
        return objects.contractObjectUpdate( object );
    }

    static String parameters( int objectId )
        throws Exception
    {
        // Renders each parameter as title=value joined with ", ", so an unset value shows as
        // "title=".
        return objects.contractObjectParameters( objectId ).stream().map( p -> p.getTitle() + "=" + p.getValue() ).collect( Collectors.joining( ", " ) );
    }

    static String objectList( String attributes )
        throws Exception
    {
        // attributes is appended as given and must begin with "&".
        return body( post( admin, "/executer", "module=contract.object&action=ContractObjectList&cid=9750" + attributes ) );
    }

    @Test
    void objectIsAddedClonedDeletedAndItsHistoryCleared()
        throws Exception
    {
        int id = newObject( "flat", "01.01.2026", null );
        values.textParameterValueUpdate( 9750, new EntityAttrText( id, 9751, "A-1" ) );
        assertEquals( "obj text=A-1, obj list=, obj date=, obj flag=", parameters( id ) );
        // History is read for type 1; clearing it empties the list.
        assertEquals( "A-1", values.getParameterHistory( id, 9751, 1 ).get( 0 ).getValue() );
        values.clearParameterHistory( id, 9751, 1 );
        assertTrue( values.getParameterHistory( id, 9751, 1 ).isEmpty() );

        // The clone is taken as the last entry of the contract's object list; it must carry A-1
        // too.
        objects.contractObjectClone( id, false );
        List<ContractObject> list = objects.contractObjectList( 9750 );
        int clone = list.get( list.size() - 1 ).getId();
        assertEquals( "obj text=A-1, obj list=, obj date=, obj flag=", parameters( clone ) );
        assertTrue( objectList( "&showAll=1" ).contains( "<item id=\"" + clone + "\" title=\"flat\"/>" ) );
        assertTrue( body( post( admin, "/executer", "module=contract.object&action=ParamTable" ) ).contains( "<row id=\"9751\" title=\"obj text\"/>" ) );

        // Deleting the clone removes its text values and leaves one object fewer.
        objects.contractObjectDelete( clone );
        assertEquals( List.of(), TestServer.titles( "SELECT object_id, value FROM object_param_value_text WHERE object_id=" + clone ) );
        assertEquals( list.size() - 1, objects.contractObjectList( 9750 ).size() );
    }

    @Test
    void eachTypeShowsItsValueAndBlankTextRemovesIt()
        throws Exception
    {
        int id = newObject( "garage", "01.01.2026", null );
        values.textParameterValueUpdate( 9750, new EntityAttrText( id, 9751, "B-2" ) );
        values.listParameterValueUpdate( 9750, new EntityAttrList( id, 9752, 9750, null ) );
        values.dateParameterValueUpdate( 9750, new EntityAttrDate( id, 9753, TimeUtils.parseDate( "05.03.2026", "dd.MM.yyyy" ) ) );
        values.flagParameterValueUpdate( 9750, new EntityAttrBoolean( id, 9754, true ) );
        // A text of a single space removes the value, which then shows as empty.
        values.textParameterValueUpdate( 9750, new EntityAttrText( id, 9751, " " ) );
        // The list shows its item's title, the date as dd.MM.yyyy, and the flag as 1.
        assertEquals( "obj text=, obj list=gold, obj date=05.03.2026, obj flag=1", parameters( id ) );
        assertEquals( 9750, values.getListParameterValue( id, 9752 ) );
    }

    @Test
    void anEndedObjectIsListedOnlyWhenCurrentAndKeepsItsType()
        throws Exception
    {
        // An object that ended in January 2020 is left out when showAll is false unless it is the
        // currentObjectId.
        int id = newObject( "old", "01.01.2020", "31.01.2020" );
        assertTrue( !objectList( "&showAll=false" ).contains( "title=\"old\"" ) );
        assertTrue( objectList( "&showAll=false&currentObjectId=" + id ).contains( "title=\"old\"" ) );

        ContractObject object = objects.contractObjectGetById( id );
        // Changing an existing object's type is refused with a BGException.
        object.setTypeId( 1 );
        BGException e = assertThrows( BGException.class, () -> objects.contractObjectUpdate( object ) );
        assertEquals( "Передан неверный тип объекта!", e.getMessage() );
    }
}
