/*
 * Tests the device inventory service through a client port against the shared test server: devices
 * and folders, types, groups, entity attributes, config merging, refusals and tree filtering.
 * start logs in, gets the DeviceService port and creates fixtures whose ids sit in static fields
 * every test reads: an entity spec with a boolean and an email attribute, one device group, and
 * one device type that names the nested Manager as its manager class. Tests build devices with
 * device(...) and save them with update(...), which returns the id. clean removes devices by the
 * 'ENTTEST' identifier prefix, then the fixtures by id, dependent rows first.
 */
package ru.seltevo.oss.systems.inventory.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.model.ConfigParameter;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;
import ru.seltevo.oss.systems.inventory.resource.common.bean.BaseDevice;
import ru.seltevo.oss.systems.inventory.resource.common.bean.Device;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceGroup;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceTreeFilter;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceType;
import ru.seltevo.oss.systems.inventory.resource.common.service.DeviceService;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.server.TestServer;

/**
 * Devices, their types and groups through DeviceService (DeviceServiceImpl on AbstractDeviceServiceImpl) as the device screen calls it.
 */
public class DeviceServiceTest
{
    /**
     * Typed with a wildcard device parameter, so update() casts it to the raw type before passing
     * a BaseDevice.
     */
    private static DeviceService<?, DeviceType> service;
    /**
     * Row ids of the fixtures made in start(); attr carries boolean values and email carries email
     * values in the tests.
     */
    private static int entitySpec, attr, email, group, type;

    /**
     * A device manager class: the service asks it for its configuration parameters.
     */
    public static class Manager
    {
        /**
         * This is the only public method declared here, and deviceTypeUpdate registered this class
         * as the type's manager. So the test expects deviceManagerMethodList(type) to return
         * exactly this one name, and adding a public method breaks that assertion.
         */
        public List<ConfigParameter> configParameterList()
        {
            return List.of( new ConfigParameter( "snmp.version", "версия SNMP" ) );
        }
    }

    @BeforeAll
    @SuppressWarnings( "unchecked" )
    static void start()
        throws Exception
    {
        // TestServer.url() starts the shared server on its first call; cutting the "/bgbilling"
        // context leaves the host and port for the login.
        TransferManager.login( TestServer.url().replace( "/bgbilling", "" ), "admin", "admin" );
        // The port talks to the server that the login above points at, so the login must come
        // first.
        service = new ClientContext( "kernel", 0, 0, null ).getPort( DeviceService.class );
        entitySpec = TestServer.insert( "INSERT INTO entity_spec SET title='ENTTEST устройства'" );
        attr = TestServer.insert( "INSERT INTO entity_spec_attr SET title='ENTTEST резерв', type=5" );
        TestServer.insert( "INSERT INTO entity_spec_attr_link VALUES (" + entitySpec + "," + attr + ",0)" );
        email = TestServer.insert( "INSERT INTO entity_spec_attr SET title='ENTTEST почта', type=3" );
        TestServer.insert( "INSERT INTO entity_spec_attr_link VALUES (" + entitySpec + "," + email + ",1)" );
        DeviceGroup deviceGroup = new DeviceGroup();
        deviceGroup.setTitle( "ENTTEST группа" );
        // A new group has id 0, so the call creates it and returns the new id.
        group = service.deviceGroupUpdate( deviceGroup );
        DeviceType deviceType = new DeviceType( 0, "ENTTEST коммутатор" );
        deviceType.setDeviceManagerClass( Manager.class.getName() );
        // vendor set here overrides the folder's vendor in the merged config checked below, and
        // snmp.version is overridden by the device.
        deviceType.setConfig( "vendor=generic\nsnmp.version=2" );
        type = service.deviceTypeUpdate( deviceType );
    }

    @AfterAll
    static void clean()
        throws Exception
    {
        // Attribute values and group links point at devices, so they go before the devices, and
        // devices before their type and group; the type delete is refused while a device still
        // uses it, as a test below shows.
        TestServer.insert( "DELETE t FROM entity_attr_boolean_device t JOIN inv_device d ON d.id=t.entity_id WHERE d.identifier LIKE 'ENTTEST%'" );
        TestServer.insert( "DELETE t FROM entity_attr_email_device t JOIN inv_device d ON d.id=t.entity_id WHERE d.identifier LIKE 'ENTTEST%'" );
        TestServer.insert( "DELETE l FROM inv_device_group_link l JOIN inv_device d ON d.id=l.deviceId WHERE d.identifier LIKE 'ENTTEST%'" );
        TestServer.insert( "DELETE FROM inv_device WHERE identifier LIKE 'ENTTEST%'" );
        TestServer.insert( "DELETE FROM inv_device_type WHERE id=" + type );
        TestServer.insert( "DELETE FROM inv_device_group WHERE id=" + group );
        TestServer.insert( "DELETE FROM entity_spec_attr_link WHERE entity_spec_id=" + entitySpec );
        TestServer.insert( "DELETE FROM entity_spec WHERE id=" + entitySpec );
        TestServer.insert( "DELETE FROM entity_spec_attr WHERE id IN (" + attr + "," + email + ")" );
    }

    @Test
    void deviceInFolderWithGroupAttributesAndMergedConfig()
        throws Exception
    {
        // Parent 0 and type 0 make a top-level device with no type, used here as the folder for
        // the next one.
        int folder = update( device( 0, 0, "ENTTEST узел", "region=center\nvendor=default" ) );
        BaseDevice device = device( folder, type, "ENTTEST sw-1", "snmp.version=3" );
        device.setDeviceGroupIds( Set.of( group ) );
        device.setEntitySpecId( entitySpec );
        device.setEntityAttributes( Map.of( attr, new EntityAttrBoolean( 0, attr, true ) ) );
        int id = update( device );

        Device<?, ?> loaded = service.deviceGet( id );
        assertEquals( Set.of( group ), loaded.getDeviceGroupIds() );
        assertEquals( true, ((EntityAttrBoolean)loaded.getEntityAttributes().get( attr )).getValue() );
        // The preview merges folder, type and device configs in that order, later values winning
        // while each key keeps its first position: region=center and vendor=default from the
        // folder, vendor=generic from the type, snmp.version=2 from the type replaced by 3 from
        // the device.
        assertEquals( "region=center\nvendor=generic\nsnmp.version=3\n", service.deviceConfigPreview( id ) );
        // Expects this device to be the only one of the type, which holds only while other tests
        // delete their typed devices.
        assertEquals( List.of( id ), service.deviceList( type ).stream().map( d -> ((Device<?, ?>)d).getId() ).toList() );

        List<ConfigParameter> parameters = service.configParameterList( Manager.class.getName() );
        // The handler name is the simple name of the class passed in, not its full name.
        assertEquals( "Manager", parameters.get( 0 ).getHandlerName() );
        assertEquals( List.of( "configParameterList" ), service.deviceManagerMethodList( type ).stream().map( m -> m.getName() ).toList() );
    }

    @Test
    void deviceWithEmailSavedTwice()
        throws Exception
    {
        // A null config is allowed; the device only carries the email attribute.
        BaseDevice device = device( 0, 0, "ENTTEST почта", null );
        device.setEntitySpecId( entitySpec );
        device.setEntityAttributes( Map.of( email, EntityAttrEmail.parse( 0, email, "noc@example.ru" ) ) );
        // Storing the returned id on the bean makes the second update change this device instead
        // of creating another one.
        device.setId( update( device ) );
        device.setEntityAttributes( Map.of( email, EntityAttrEmail.parse( 0, email, "Дежурный <duty@example.ru>" ) ) );
        update( device );

        // The second value replaces the first, and toString renders the display name with the
        // address in angle brackets.
        assertEquals( "Дежурный <duty@example.ru>", service.deviceGet( device.getId() ).getEntityAttributes().get( email ).toString() );
    }

    @Test
    void typeInUseAndMovesIntoOwnSubtreeAreRefused()
        throws Exception
    {
        int top = update( device( 0, 0, "ENTTEST верх", null ) );
        int child = update( device( top, type, "ENTTEST низ", null ) );

        // The type is still in use by child, so deleting it must fail.
        assertThrows( BGException.class, () -> service.deviceTypeDelete( type ) );
        // top and child sit in one subtree, and this move between them must be refused with
        // BGException.
        assertThrows( BGException.class, () -> service.deviceMove( child, Set.of( top ) ) );
        // top still has a child, so it cannot be deleted.
        assertThrows( BGException.class, () -> service.deviceDelete( top ) );

        // Deleting the child first lets the parent go; afterwards deviceGet returns null for the
        // removed id.
        service.deviceDelete( child );
        service.deviceDelete( top );
        assertEquals( null, service.deviceGet( top ) );
    }

    @Test
    void treeFilteredByIdentifierTypeGroupAndPeriod()
        throws Exception
    {
        // Device a: typed, in the group, no end date, so it counts as active.
        BaseDevice first = device( 0, type, "ENTTEST фильтр-1", null );
        first.setDeviceGroupIds( Set.of( group ) );
        int a = update( first );
        BaseDevice second = device( 0, 0, "ENTTEST фильтр-2", null );
        // An end date three days before now makes device b inactive; it also has no type and no
        // group.
        second.setDateTo( new java.util.Date( System.currentTimeMillis() - 3 * 86400000L ) );
        int b = update( second );

        try
        {
            // Filter values as used here: type -1 means any type and 0 means untyped; an empty
            // group set means any group; active 0 means all, 1 active, 2 inactive. The identifier
            // matches as a substring, so "фильтр-2" alone finds b.
            assertEquals( List.of( a, b ), tree( "ENTTEST фильтр-", -1, Set.of(), 0 ) );
            assertEquals( List.of( b ), tree( "фильтр-2", -1, Set.of(), 0 ) );
            assertEquals( List.of( a ), tree( "ENTTEST фильтр-", type, Set.of(), 0 ) );
            assertEquals( List.of( b ), tree( "ENTTEST фильтр-", 0, Set.of(), 0 ) );
            assertEquals( List.of( a ), tree( "ENTTEST фильтр-", -1, Set.of( group ), 0 ) );
            assertEquals( List.of( a ), tree( "ENTTEST фильтр-", -1, Set.of(), 1 ) );
            assertEquals( List.of( b ), tree( "ENTTEST фильтр-", -1, Set.of(), 2 ) );
            // Both filters must hold together: b matches the identifier but is untyped, so the
            // list is empty.
            assertEquals( List.of(), tree( "ENTTEST фильтр-2", type, Set.of(), 0 ) );
        }
        finally
        {
            // другие случаи считают устройства типа type
            service.deviceDelete( a );
            // Runs in finally so a failed assertion still removes a and b.
            service.deviceDelete( b );
        }
    }

    /**
     * Returns only the direct children of the filtered root, sorted by id, so devices placed under
     * folders are not counted; all devices in the filter test are top level.
     */
    private static List<Integer> tree( String identifier, int typeId, Set<Integer> groups, int active )
        throws BGException
    {
        DeviceTreeFilter filter = new DeviceTreeFilter();
        filter.setIdentifier( identifier );
        filter.setDeviceTypeId( typeId );
        filter.getDeviceGroupIds().addAll( groups );
        filter.setDeviceActive( active );
        Device<?, ?> root = service.deviceRoot( filter );
        // A root with no matching children gives a null list, which maps to an empty list.
        return root.getChildren() == null ? List.of() : root.getChildren().stream().map( d -> ((Device<?, ?>)d).getId() ).sorted().toList();
    }

    /**
     * parentId 0 puts the device at the top level and typeId 0 leaves it without a type; config
     * may be null.
     */
    private static BaseDevice device( int parentId, int typeId, String identifier, String config )
    {
        BaseDevice device = new BaseDevice();
        device.setParentId( parentId );
        device.setDeviceTypeId( typeId );
        device.setIdentifier( identifier );
        device.setConfig( config );
        return device;
    }

    /**
     * The raw cast bypasses the wildcard in the service's type so a BaseDevice can be passed; the
     * result is the saved device's id.
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private static int update( BaseDevice device )
        throws BGException
    {
        return ((DeviceService)service).deviceUpdate( device );
    }
}
