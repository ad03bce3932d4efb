/*
 * Checks the attributes tab against a spec created in SQL. The spec links two attributes, date at
 * position 0 and serial at position 1, while the device holds a value only for serial. The form is
 * built and refreshed on the Swing event thread, and the test polls until the rows arrive, then
 * checks that they follow the link positions. It then clears the device's attributes and runs the
 * "ok" action, expecting the form to write back only the one filled value. The rows helper reads
 * the form's private model field by reflection.
 */
package ru.seltevo.oss.kernel.entity.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.systems.inventory.resource.common.bean.BaseDevice;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.server.TestServer;

/**
 * The attributes tab: an entity's attributes by its specification (EntityService.entitySpecGet) and back on "ok".
 */
public class EntityAttributesFormTest
{
    @AfterAll
    static void clean()
        throws Exception
    {
        // Link rows are deleted first, joined to the spec by its title, then the spec, then the
        // attributes by title prefix.
        TestServer.insert( "DELETE l FROM entity_spec_attr_link l JOIN entity_spec s ON s.id=l.entity_spec_id WHERE s.title='ENTTEST форма'" );
        TestServer.insert( "DELETE FROM entity_spec WHERE title='ENTTEST форма'" );
        TestServer.insert( "DELETE FROM entity_spec_attr WHERE title LIKE 'ENTTEST%'" );
    }

    @Test
    void attributesBySpecInOrder()
        throws Exception
    {
        TransferManager.login( TestServer.url().replace( "/bgbilling", "" ), "admin", "admin" );
        int spec = TestServer.insert( "INSERT INTO entity_spec SET title='ENTTEST форма'" );
        int serial = TestServer.insert( "INSERT INTO entity_spec_attr SET title='ENTTEST серийный', type=1" );
        int date = TestServer.insert( "INSERT INTO entity_spec_attr SET title='ENTTEST дата', type=6" );
        // The last value in each link row is 0 for date and 1 for serial, although serial was
        // inserted first. The expected row order is date then serial, so the order comes from this
        // column, not from insertion order.
        TestServer.insert( "INSERT INTO entity_spec_attr_link VALUES (" + spec + "," + date + ",0), (" + spec + "," + serial + ",1)" );

        BaseDevice device = new BaseDevice();
        device.setEntitySpecId( spec );
        Map<Integer, EntityAttr> attributes = new HashMap<>();
        attributes.put( serial, new EntityAttrText( 0, serial, "SN-1" ) );
        device.setEntityAttributes( attributes );

        EntityAttributesForm form = new EntityAttributesForm( new AtomicReference<>( device ), new ClientContext( "kernel", 0, 0, null ) );
        // Both build and refresh run on the event thread, and invokeAndWait waits for each to
        // finish.
        SwingUtilities.invokeAndWait( form::build );
        SwingUtilities.invokeAndWait( form::refresh );
        // The rows may still be empty when refresh returns. This loop polls for up to 10 seconds,
        // and the empty invokeAndWait lets any pending event-thread work run before the rows are
        // read again.
        for( long end = System.currentTimeMillis() + 10000; rows( form ).isEmpty() && System.currentTimeMillis() < end; )
        {
            Thread.sleep( 100 );
            SwingUtilities.invokeAndWait( () -> {} );
        }
        assertEquals( List.of( "ENTTEST дата", "ENTTEST серийный" ), rows( form ) );

        // Nulling the map ensures that anything the next assertions see was written by the "ok"
        // action.
        device.setEntityAttributes( null );
        SwingUtilities.invokeAndWait( () -> form.performAction( "ok" ) );
        // Only serial had a value, so the map holds its text and nothing for date.
        assertEquals( "SN-1", device.getEntityAttributes().get( serial ).toString() );
        assertEquals( 1, device.getEntityAttributes().size() );
    }

    private static List<String> rows( EntityAttributesForm form )
        throws Exception
    {
        // model is a private field, so it is read through reflection.
        java.lang.reflect.Field field = EntityAttributesForm.class.getDeclaredField( "model" );
        field.setAccessible( true );
        return ((ru.seltevo.oss.kernel.entity.client.table.EntityAttributesTableModel)field.get( form )).getRows().stream()
            .map( row -> row.getSpecAttr().getTitle() ).toList();
    }
}
