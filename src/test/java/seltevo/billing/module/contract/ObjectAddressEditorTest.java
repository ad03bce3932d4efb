/*
 * Drives the contract object address editor directly: fill its fields, save with updateData,
 * reload with setData. data() first runs removeThem to clear rows left by an earlier run, then
 * logs in and inserts an object under contract 9780; removeThem deletes that contract's address
 * values before its objects. The test saves an address, reopens a fresh editor to load and change
 * it, then clears the address to delete the row.
 */
package seltevo.billing.module.contract;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static seltevo.billing.server.TestServer.insert;
import static seltevo.billing.server.TestServer.titles;

import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.common.ClientContext;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.contract.object.table.ContractObjectAddressEditor;
import seltevo.billing.server.TestServer;

/**
 * The object address editor of the address parameters screen shows, saves and deletes an object's address.
 */
public class ObjectAddressEditorTest
{
    static int objectId;

    @BeforeAll
    static void data()
        throws Exception
    {
        removeThem();
        TransferManager.login( TestServer.url().replace( "/bgbilling", "" ), "admin", "admin" );
        // Contract id 9780 ties the object to the cleanup, which deletes by this cid.
        objectId = insert( "INSERT INTO object (cid, title, type_id) VALUES (9780, 'addr-object', 0)" );
    }

    @AfterAll
    static void removeThem()
        throws Exception
    {
        insert( "DELETE FROM object_param_value_address WHERE object_id IN (SELECT id FROM object WHERE cid=9780)" );
        insert( "DELETE FROM object WHERE cid=9780" );
    }

    @Test
    void addressIsSavedAndDeleted()
        throws Exception
    {
        ContractObjectAddressEditor editor = new ContractObjectAddressEditor();
        editor.setContext( new ClientContext( "admin", 0, 0, null ) );
        // The parameter id is passed as a string; the check query filters on the same param_id
        // 9781.
        editor.setId( "9781" );
        editor.setObjectId( String.valueOf( objectId ) );
        // titles() returns the second column, so object_id is there only to fill the first; hid,
        // address and comment are joined into one string to compare in a single assertion.
        String query = "SELECT object_id, CONCAT(hid, ' ', address, ' / ', comment) FROM object_param_value_address WHERE param_id=9781 AND object_id=" + objectId;

        // The padded text is stored trimmed, as the reloaded field shows below, and hid is stored
        // as 0.
        editor.address.setText( " Moscow, Lenina 7 " );
        editor.comment.setText( "gate 2" );
        assertTrue( editor.updateData() );
        assertEquals( List.of( "0 Moscow, Lenina 7 / gate 2" ), titles( query ) );

        // opened again, the editor shows the stored address and comment; OK keeps them
        editor = new ContractObjectAddressEditor();
        editor.setContext( new ClientContext( "admin", 0, 0, null ) );
        editor.setId( "9781" );
        editor.setObjectId( String.valueOf( objectId ) );
        // A fresh editor reads the stored row in setData, so the fields show what updateData
        // wrote.
        editor.setData();
        assertEquals( "Moscow, Lenina 7", editor.address.getText() );
        assertEquals( "gate 2", editor.comment.getText() );
        editor.address.setText( "Moscow, Lenina 9" );
        assertTrue( editor.updateData() );
        assertEquals( List.of( "0 Moscow, Lenina 9 / gate 2" ), titles( query ) );

        // An empty address makes updateData delete the row, even though the comment field still
        // holds text.
        editor.address.setText( "" );
        assertTrue( editor.updateData() );
        assertEquals( List.of(), titles( query ) );
    }
}
