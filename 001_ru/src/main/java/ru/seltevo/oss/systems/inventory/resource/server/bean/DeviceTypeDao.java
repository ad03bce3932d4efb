/*
 * Reads and writes one module's device types for any DeviceType subclass, and serves them as a
 * directory that is searched by title or listed. The factory supplies the bean that getFromRS
 * fills from a row. updateImpl inserts or updates one row. get(title) and list() answer the
 * Directory calls through the inherited query helpers.
 */
package ru.seltevo.oss.systems.inventory.resource.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.function.Supplier;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.dao.AbstractIdDao;
import ru.seltevo.oss.systems.inventory.resource.common.bean.DeviceType;

/**
 * Справочник типов устройств модуля (таблица inv_device_type, у модуля - inv_device_type_&lt;код модуля&gt;).
 */
public class DeviceTypeDao<T extends DeviceType>
    extends AbstractIdDao<T>
    implements Directory<T>
{
    /**
     * The factory creates the concrete bean for each row, so callers get their own DeviceType
     * subclass back.
     */
    private final Supplier<T> factory;

    public DeviceTypeDao( Connection con, int moduleId, Supplier<T> factory )
    {
        // Module 0 uses inv_device_type, and module 3 uses inv_device_type_3.
        super( con, moduleId, "inv_device_type" + (moduleId > 0 ? "_" + moduleId : "") );
        this.factory = factory;
    }

    @Override
    protected T getFromRS( ResultSet rs )
        throws SQLException
    {
        T type = factory.get();
        type.setId( rs.getInt( "id" ) );
        type.setTitle( rs.getString( "title" ) );
        type.setDeviceManagerClass( rs.getString( "deviceManagerClass" ) );
        type.setDeviceEntitySpecId( rs.getInt( "deviceEntitySpecId" ) );
        type.setConfig( rs.getString( "config" ) );
        return type;
    }

    @Override
    protected void updateImpl( T type )
        throws SQLException
    {
        // An id above 0 updates the existing row. Otherwise the row is inserted and the generated
        // id is set on the bean.
        boolean update = type.getId() > 0;
        try( PreparedStatement ps = con.prepareStatement( (update ? "UPDATE " : "INSERT INTO ") + tableName + " SET title=?, deviceManagerClass=?, deviceEntitySpecId=?, config=?"
                                                          + (update ? " WHERE id=?" : ""), Statement.RETURN_GENERATED_KEYS ) )
        {
            ps.setString( 1, type.getTitle() );
            // A null manager class is stored as an empty string, not as NULL.
            ps.setString( 2, type.getDeviceManagerClass() != null ? type.getDeviceManagerClass() : "" );
            // The entity spec id is written as an int, so an unset value is stored as 0.
            ps.setInt( 3, type.getDeviceEntitySpecId() );
            ps.setString( 4, type.getConfig() );
            if( update )
            {
                ps.setInt( 5, type.getId() );
            }
            ps.executeUpdate();
            if( !update )
            {
                type.setId( ServerUtils.lastInsertId( ps ) );
            }
        }
    }

    @Override
    public T get( String title )
        throws BGException
    {
        // The title is compared as a bound parameter, not built into the SQL text.
        return get( "title=?", title );
    }

    @Override
    public List<T> list()
        throws BGException
    {
        // No filter is applied, and the listing is ordered by title.
        return list( null, "title" );
    }
}
