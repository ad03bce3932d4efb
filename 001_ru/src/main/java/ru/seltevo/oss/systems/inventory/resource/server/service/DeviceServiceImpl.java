/*
 * Web service over the base device and device type beans. It supplies the DAO factory methods
 * declared by the abstract service and passes single get and update calls through to them.
 * deviceConfigPreview walks from a device up through its parents. It then replays each level's
 * type configuration and device configuration, top down, into one ordered key map.
 */
package ru.seltevo.oss.systems.inventory.resource.server.service;

import jakarta.jws.WebService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.oss.systems.inventory.resource.common.bean.BaseDevice;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceType;
import ru.seltevo.oss.systems.inventory.resource.common.service.DeviceService;
import ru.seltevo.oss.systems.inventory.resource.server.bean.DeviceDao;
import ru.seltevo.oss.systems.inventory.resource.server.bean.DeviceTypeDao;

/**
 * Устройства справочника устройств (BaseDevice) с типами из справочника типов устройств.
 */
@WebService( endpointInterface = "ru.seltevo.oss.systems.inventory.resource.common.service.DeviceService" )
public class DeviceServiceImpl
    extends AbstractDeviceServiceImpl<BaseDevice, DeviceType>
    implements DeviceService<BaseDevice, DeviceType>
{
    @Override
    protected Directory<DeviceType> getDeviceTypeDirectory()
    {
        return getDeviceTypeDao();
    }

    @Override
    protected DeviceDao<BaseDevice, DeviceType> getDeviceDao()
    {
        // Each call returns a new DAO bound to the current connection, module and user, with
        // BaseDevice::new as the bean supplier.
        return new DeviceDao<>( getConnection(), moduleId, userId, BaseDevice::new );
    }

    @Override
    protected DeviceTypeDao<DeviceType> getDeviceTypeDao()
    {
        return new DeviceTypeDao<>( getConnection(), moduleId, DeviceType::new );
    }

    @Override
    public DeviceType deviceTypeGet( int id )
        throws BGException
    {
        return deviceTypeDirectory.get( id );
    }

    @Override
    public BaseDevice deviceGet( int id )
        throws BGException
    {
        return deviceDao.getFull( id );
    }

    @Override
    public int deviceUpdate( BaseDevice device )
        throws BGException
    {
        deviceDao.update( device );
        // The id is read after update, so for a new device the caller gets whatever id update left
        // on the bean.
        return device.getId();
    }

    /**
     * Строки "ключ=значение" по цепочке от верхнего устройства к этому: у каждого сначала конфигурация его типа,
     * затем его собственная; более поздний ключ перекрывает значение, оставаясь на месте первого.
     */
    @Override
    public String deviceConfigPreview( int id )
        throws BGException
    {
        List<BaseDevice> chain = new ArrayList<>();
        Set<Integer> ids = new HashSet<>();
        // The walk stops when get returns null or when an id repeats. ids.add returns false on a
        // repeated id, so parent links that loop back cannot cycle forever.
        for( BaseDevice device = deviceDao.get( id ); device != null && ids.add( device.getId() ); device = deviceDao.get( device.getParentId() ) )
        {
            // Inserting at index 0 puts the topmost ancestor first, so settings from deeper
            // devices are applied later and win.
            chain.add( 0, device );
        }
        // LinkedHashMap keeps a key where it was first inserted even when its value is replaced.
        // For example, a parent type with a=1 and b=2, followed by a device with a=5, prints
        // "a=5\nb=2\n".
        Map<String, String> config = new LinkedHashMap<>();
        for( BaseDevice device : chain )
        {
            DeviceType type = deviceTypeDirectory.get( device.getDeviceTypeId() );
            // A device whose type is not found contributes only its own configuration.
            put( config, type != null ? type.getConfig() : null );
            put( config, device.getConfig() );
        }
        StringBuilder result = new StringBuilder();
        config.forEach( ( key, value ) -> result.append( key ).append( '=' ).append( value ).append( '\n' ) );
        return result.toString();
    }

    private static void put( Map<String, String> config, String text )
    {
        if( text == null )
        {
            return;
        }
        // Splitting on \r?\n accepts both LF and CRLF line endings.
        for( String line : text.split( "\\r?\\n" ) )
        {
            int index = line.indexOf( '=' );
            // index > 0 skips lines without '=' and lines that start with '='. Lines whose trimmed
            // text starts with # are skipped as comments.
            if( index > 0 && !line.trim().startsWith( "#" ) )
            {
                // Only the first '=' splits the line, so the value may contain more '=' signs. "
                // speed = 100 " gives the key speed and the value 100.
                config.put( line.substring( 0, index ).trim(), line.substring( index + 1 ).trim() );
            }
        }
    }
}
