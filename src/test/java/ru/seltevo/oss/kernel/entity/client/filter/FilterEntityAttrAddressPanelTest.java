/*
 * Checks the address filter panel against rows inserted in SQL: a street with houses 7б and 5, an
 * attribute inserted with type 2, and a contract parameter inserted with pt 2. With no supplier,
 * updateParameters must list that contract parameter. With a supplier, "refresh" must list exactly
 * the supplied attribute. The third check selects the street and house directly in the panel's
 * combo boxes, builds the filter, and asks DeviceService for the device tree under it; of two
 * devices, one at each house, only the one at 7б must come back. The devices list collects created
 * device ids so that cleanup can delete them through the service before removing the SQL rows.
 */
package ru.seltevo.oss.kernel.entity.client.filter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.filter.FilterEntityAttrAddress;
import ru.seltevo.oss.systems.inventory.resource.common.bean.BaseDevice;
import ru.seltevo.oss.systems.inventory.resource.common.bean.Device;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceTreeFilter;
import ru.seltevo.oss.systems.inventory.resource.common.service.DeviceService;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.module.common.ComboBoxItem;
import seltevo.billing.server.TestServer;

/**
 * The address filter: its attributes from OpenContract (or the supplier), the filter it builds for a street and house,
 * and the devices that filter finds.
 */
public class FilterEntityAttrAddressPanelTest
{
    private static ClientContext context;
    private static int street, house, other, attr, contractParam;
    /**
     * Filled by device, which the test calls; clean deletes each id here through DeviceService.
     */
    private static final List<Integer> devices = new ArrayList<>();

    @BeforeAll
    static void start()
        throws Exception
    {
        TransferManager.login( TestServer.url().replace( "/bgbilling", "" ), "admin", "admin" );
        context = new ClientContext( "kernel", 0, 0, null );
        // Each insert returns the new row's id, which is kept in the static fields for the tests
        // and for cleanup.
        street = TestServer.insert( "INSERT INTO address_street SET cityid=0, title='ENTTEST улица', p_index=''" );
        // The house number and its fraction are stored in separate columns, and the filter is
        // expected to carry them separately too.
        house = TestServer.insert( "INSERT INTO address_house SET streetid=" + street + ", house=7, frac='б'" );
        other = TestServer.insert( "INSERT INTO address_house SET streetid=" + street + ", house=5, frac=''" );
        attr = TestServer.insert( "INSERT INTO entity_spec_attr SET title='ENTTEST адрес', type=2" );
        // With no supplier, the panel is expected to list this parameter's id.
        contractParam = TestServer.insert( "INSERT INTO contract_parameters_pref SET pt=2, title='ENTTEST адрес договора'" );
    }

    @AfterAll
    static void clean()
        throws Exception
    {
        for( int id : devices )
        {
            // Devices are deleted through the service rather than by SQL, and before the attribute
            // and address rows they refer to.
            context.getPort( DeviceService.class ).deviceDelete( id );
        }
        TestServer.insert( "DELETE FROM entity_spec_attr WHERE id=" + attr );
        TestServer.insert( "DELETE FROM contract_parameters_pref WHERE id=" + contractParam );
        TestServer.insert( "DELETE FROM address_house WHERE streetid=" + street );
        TestServer.insert( "DELETE FROM address_street WHERE id=" + street );
    }

    @Test
    void attributesFromOpenContractOrSupplier()
        throws Exception
    {
        // A null supplier makes the panel take its attributes from the contract parameters.
        FilterEntityAttrAddressPanel contract = panel( null );
        SwingUtilities.invokeAndWait( contract::updateParameters );
        assertTrue( ids( contract ).contains( contractParam ), "contract address parameters by their ids" );

        EntitySpecAttr specAttr = new EntitySpecAttr();
        specAttr.setId( attr );
        specAttr.setTitle( "ENTTEST адрес" );
        // The supplier's map holds the one attribute under key 2; after "refresh", the list holds
        // only its id and no contract parameters.
        FilterEntityAttrAddressPanel supplied = panel( () -> Map.of( 2, List.of( specAttr ) ) );
        SwingUtilities.invokeAndWait( () -> supplied.performAction( "refresh" ) );
        assertEquals( List.of( attr ), ids( supplied ) );
    }

    @Test
    void streetAndHouseFindTheDeviceAtTheAddress()
        throws Exception
    {
        // One device at each house; only the first is expected to match the filter.
        devices.add( device( "ENTTEST на 7б", house ) );
        devices.add( device( "ENTTEST на 5", other ) );

        FilterEntityAttrAddressPanel panel = panel( null );
        // The combo boxes are filled and the selected ids set on the event thread, so the panel
        // does not have to load the street list itself.
        SwingUtilities.invokeAndWait( () -> {
            panel.street.addItem( new ComboBoxItem( street, "ENTTEST улица" ) );
            panel.house.addItem( new ComboBoxItem( house, "7б" ) );
            panel.selectedStreetId = street;
            panel.selectedHouseId = house;
        } );
        // getFilter gives house "7" and fraction "б" as separate values, matching how the house
        // row stores them.
        FilterEntityAttrAddress filter = panel.getFilter();
        assertEquals( "7", filter.getHouse() );
        assertEquals( "б", filter.getFrac() );

        DeviceTreeFilter treeFilter = new DeviceTreeFilter();
        treeFilter.getEntityFilter().add( filter );
        Device<?, ?> root = context.getPort( DeviceService.class ).deviceRoot( treeFilter );
        // Only the device at 7б is among the root's children; the one at house 5 is filtered out.
        assertEquals( List.of( devices.get( 0 ) ), root.getChildren().stream().map( device -> ((Device<?, ?>)device).getId() ).toList() );
    }

    /**
     * Creates a device whose single address attribute points at the given house row, and returns
     * the id from deviceUpdate.
     */
    private static int device( String identifier, int houseId )
        throws Exception
    {
        BaseDevice device = new BaseDevice();
        device.setIdentifier( identifier );
        EntityAttrAddress address = new EntityAttrAddress( 0, attr );
        address.setHouseId( houseId );
        device.setEntityAttributes( Map.of( attr, address ) );
        return context.getPort( DeviceService.class ).deviceUpdate( device );
    }

    /**
     * The context is pushed on the test thread, where the constructor runs, and again on the event
     * thread, where build runs.
     */
    private static FilterEntityAttrAddressPanel panel( Supplier<Map<Integer, List<EntitySpecAttr>>> map )
        throws Exception
    {
        ClientContext.push( context );
        FilterEntityAttrAddressPanel panel = new FilterEntityAttrAddressPanel( map );
        SwingUtilities.invokeAndWait( () -> {
            ClientContext.push( context );
            panel.build();
        } );
        return panel;
    }

    /**
     * Collects the ids in the panel's parameter list in display order.
     */
    private static List<Integer> ids( FilterEntityAttrDefaultPanel<?> panel )
    {
        List<Integer> result = new ArrayList<>();
        for( int i = 0; i < panel.paramsList.getModel().getSize(); i++ )
        {
            result.add( panel.paramsList.getModel().getElementAt( i ).getId() );
        }
        return result;
    }
}
