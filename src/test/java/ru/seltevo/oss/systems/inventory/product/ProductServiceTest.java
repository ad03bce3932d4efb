/*
 * Works with product specifications through a ProductService proxy. Setup creates an entity spec
 * linked to one text attribute, plus one service. spec builds a full specification: an identifier,
 * tariff ids, one attribute value, one activation mode and one link to that service. The first
 * test saves a spec and reads it back, clears its activation modes with an update while its
 * service links remain, and finds it under the tree root. The second test checks that moving a
 * node into its own subtree, deleting a node with children, and deleting a spec that a product
 * uses are all refused. It then moves the child to the root so both specs can be deleted. Cleanup
 * removes the test products, the specs' link tables and attribute values, the specs themselves,
 * and then the rows inserted in setup.
 */
package ru.seltevo.oss.systems.inventory.product;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecActivationMode;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecServiceLink;
import ru.seltevo.oss.systems.inventory.product.common.service.ProductService;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.server.TestServer;

/**
 * Product specifications through ProductService as the product screen calls it.
 */
public class ProductServiceTest
{
    private static ProductService service;
    private static int entitySpec, attr, service1;

    @BeforeAll
    static void start()
        throws Exception
    {
        TransferManager.login( TestServer.url().replace( "/bgbilling", "" ), "admin", "admin" );
        service = new ClientContext( "kernel", 0, 0, null ).getPort( ProductService.class, 0 );
        entitySpec = TestServer.insert( "INSERT INTO entity_spec SET title='ENTTEST продукты'" );
        attr = TestServer.insert( "INSERT INTO entity_spec_attr SET title='ENTTEST код продукта', type=1" );
        TestServer.insert( "INSERT INTO entity_spec_attr_link VALUES (" + entitySpec + "," + attr + ",0)" );
        service1 = TestServer.insert( "INSERT INTO service SET mid=0, title='ENTTEST услуга'" );
    }

    @AfterAll
    static void clean()
        throws Exception
    {
        // Test products use contractId -985 so that cleanup can find any left by a test that
        // stopped early.
        TestServer.insert( "DELETE FROM inv_product WHERE contractId=-985" );
        for( String table : List.of( "inv_product_spec_activation_mode", "inv_product_spec_service_link" ) )
        {
            // Mode and service link rows are deleted by a join to the specs with the ENTTEST
            // prefix, before the specs themselves.
            TestServer.insert( "DELETE t FROM " + table + " t JOIN inv_product_spec s ON s.id=t.productSpecId WHERE s.title LIKE 'ENTTEST%'" );
        }
        TestServer.insert( "DELETE t FROM entity_attr_text_product_spec t JOIN inv_product_spec s ON s.id=t.entity_id WHERE s.title LIKE 'ENTTEST%'" );
        TestServer.insert( "DELETE FROM inv_product_spec WHERE title LIKE 'ENTTEST%'" );
        TestServer.insert( "DELETE FROM entity_spec_attr_link WHERE entity_spec_id=" + entitySpec );
        TestServer.insert( "DELETE FROM entity_spec WHERE id=" + entitySpec );
        TestServer.insert( "DELETE FROM entity_spec_attr WHERE id=" + attr );
        TestServer.insert( "DELETE FROM service WHERE id=" + service1 );
    }

    @Test
    void specWithAttributesModesAndServices()
        throws Exception
    {
        // A parent of 0 makes a top-level spec, and the update returns the new id.
        int id = service.productSpecUpdate( spec( 0, "ENTTEST продукт" ) );

        ProductSpec loaded = service.productSpecGet( id );
        assertEquals( "inet", loaded.getIdentifier() );
        assertEquals( Set.of( 3, 5 ), loaded.getTariffIds() );
        assertEquals( "A-1", loaded.getEntityAttributes().get( attr ).toString() );
        assertEquals( List.of( "Месяц" ), loaded.getActivationModeList().stream().map( ProductSpecActivationMode::getTitle ).toList() );
        // The service link reads back with the service's title filled in.
        assertEquals( List.of( "ENTTEST услуга" ), service.serviceLinkList( id, null ).stream().map( ProductSpecServiceLink::getServiceTitle ).toList() );

        // The spec loaded back is saved with an empty mode list. The modes are removed while the
        // service link count stays at one, per the assertion message.
        loaded.setActivationModeList( List.of() );
        service.productSpecUpdate( loaded );
        assertEquals( List.of(), service.productSpecGet( id ).getActivationModeList() );
        assertEquals( 1, service.serviceLinkList( id, null ).size(), "services stay when the spec does not carry them" );
        // productSpecRoot returns a node with id 0 whose children include the new spec.
        ProductSpec root = service.productSpecRoot( 0, null, null, null, null );
        assertEquals( 0, root.getId() );
        assertEquals( "ENTTEST продукт", root.getChildren().stream().filter( spec -> spec.getId() == id ).findFirst().orElseThrow().getTitle() );
    }

    @Test
    void treeMovesAndDeletes()
        throws Exception
    {
        int top = service.productSpecUpdate( spec( 0, "ENTTEST верхний" ) );
        int child = service.productSpecUpdate( spec( top, "ENTTEST вложенный" ) );

        // Top is child's parent, so moving top under child is refused.
        assertThrows( BGException.class, () -> service.productSpecMove( child, Set.of( top ) ) );
        // Top still has child under it, so it cannot be deleted.
        assertThrows( BGException.class, () -> service.productSpecDelete( top ) );

        // A product that uses child blocks child's deletion; the row is removed right after, so
        // the deletes below can go ahead.
        TestServer.insert( "INSERT INTO inv_product SET contractId=-985, productSpecId=" + child + ", timeFrom=NOW()" );
        assertThrows( BGException.class, () -> service.productSpecDelete( child ) );
        TestServer.insert( "DELETE FROM inv_product WHERE contractId=-985" );

        // Moving child to the root leaves top without children, so both deletes succeed and child
        // then reads back as null.
        service.productSpecMove( 0, Set.of( child ) );
        service.productSpecDelete( top );
        service.productSpecDelete( child );
        assertNull( service.productSpecGet( child ) );
    }

    /**
     * Builds a spec with every part set. The service link carries only the service id, and every
     * call gets the same tariff ids, attribute value and mode.
     */
    private static ProductSpec spec( int parentId, String title )
    {
        ProductSpecServiceLink link = new ProductSpecServiceLink();
        link.setServiceId( service1 );
        return ProductSpec.builder()
            .setParentId( parentId )
            .setEntitySpecId( entitySpec )
            .setTitle( title )
            .setIdentifier( "inet" )
            .setTariffIds( Set.of( 3, 5 ) )
            .setEntityAttributes( Map.of( attr, new EntityAttrText( 0, attr, "A-1" ) ) )
            .setActivationModeList( List.of( ProductSpecActivationMode.builder().setTitle( "Месяц" ).setDateFrom( new Date() ).setPeriodMode( 111 ).build() ) )
            .setServiceLinkList( List.of( link ) )
            .build();
    }
}
