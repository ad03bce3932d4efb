/*
 * Reads and writes address values, one row per entity and attribute holding a directory house id,
 * entrance, floor, flat, room, comment, format key and the rendered address text. updateImpl does
 * one of three things: deletes the row, keeps it when every field matches, or replaces it with a
 * delete followed by an insert. get supplies both the stored state for that comparison and the
 * full record that onUpdate needs. onUpdate is a separate path, run after an address directory
 * item changes: it finds the affected rows through their house id and rewrites only the stored
 * address text.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.directories.address.server.bean.AddressUtils;
import ru.seltevo.oss.kernel.directories.address.server.bean.HouseDao;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;

/**
 * Значения-адреса: дом справочника (hid; 0 - адрес только текстом), подъезд, этаж, квартира, комната,
 * комментарий, ключ формата и строка адреса. Адрес без дома и без текста удаляет значение.
 */
public class EntityAttrAddressDao
    extends EntityAttrDefaultDao<EntityAttrAddress>
{
    /**
     * Column holding the directory house id; get, insert and the house filter in onUpdate all use
     * it.
     */
    public final String addressHouseIdName = "hid";

    public EntityAttrAddressDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao, String table )
    {
        super( con, entityAttrDao, table );
    }

    @Override
    public EntityAttrAddress get( int entityId, int entitySpecAttrId )
        throws SQLException
    {
        // SELECT * lets each address column be read by name below; no row means the attribute has
        // no value.
        try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM " + table + " WHERE " + idName() + "=? AND " + typeName() + "=?" ) )
        {
            ps.setInt( 1, entityId );
            ps.setInt( 2, entitySpecAttrId );
            try( ResultSet rs = ps.executeQuery() )
            {
                if( !rs.next() )
                {
                    return null;
                }
                EntityAttrAddress result = new EntityAttrAddress( entityId, entitySpecAttrId );
                result.setHouseId( rs.getInt( addressHouseIdName ) );
                result.setPod( rs.getInt( "pod" ) );
                result.setFloor( rs.getInt( "floor" ) );
                result.setFlat( rs.getString( "flat" ) );
                result.setRoom( rs.getString( "room" ) );
                result.setComment( rs.getString( "comment" ) );
                result.setFormatKey( rs.getString( "format_key" ) );
                result.setTitle( rs.getString( "address" ) );
                return result;
            }
        }
    }

    @Override
    public void insert( int entityId, EntityAttr attr )
        throws SQLException
    {
        EntityAttrAddress address = (EntityAttrAddress)attr;
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO " + table + " SET " + idName() + "=?, " + typeName() + "=?, " + addressHouseIdName
                                                          + "=?, pod=?, floor=?, flat=?, room=?, comment=?, format_key=?, address=?" ) )
        {
            ps.setInt( 1, entityId );
            ps.setInt( 2, address.getEntitySpecAttrId() );
            // Negative house ids are stored as 0, the same value that marks a text-only address;
            // updateImpl compares against this clamped value, so -1 and 0 count as equal.
            ps.setInt( 3, Math.max( address.getHouseId(), 0 ) );
            ps.setInt( 4, address.getPod() );
            ps.setInt( 5, address.getFloor() );
            // Text columns go through Utils.maskNull; same applies the same call to new values, so
            // the comparison in updateImpl matches what this insert writes.
            ps.setString( 6, Utils.maskNull( address.getFlat() ) );
            ps.setString( 7, Utils.maskNull( address.getRoom() ) );
            ps.setString( 8, Utils.maskNull( address.getComment() ) );
            ps.setString( 9, Utils.maskNull( address.getFormatKey() ) );
            ps.setString( 10, Utils.maskNull( address.getTitle() ) );
            ps.executeUpdate();
        }
    }

    @Override
    protected boolean updateImpl( int entityId, EntityAttrAddress attr )
        throws SQLException
    {
        // Example: house id 0 with a blank title leaves nothing to store, so any existing row is
        // deleted and the result tells whether one was there; house id 0 with title text is kept
        // as a text-only address.
        if( attr.getHouseId() <= 0 && Utils.isBlankString( attr.getTitle() ) )
        {
            return deleteImpl( entityId, attr.getEntitySpecAttrId() );
        }
        EntityAttrAddress old = get( entityId, attr.getEntitySpecAttrId() );
        // Every stored column is compared, and only a full match returns false, which also makes
        // update skip the history log.
        if( old != null && old.getHouseId() == Math.max( attr.getHouseId(), 0 ) && old.getPod() == attr.getPod() && old.getFloor() == attr.getFloor()
            && same( old.getFlat(), attr.getFlat() ) && same( old.getRoom(), attr.getRoom() ) && same( old.getComment(), attr.getComment() )
            && same( old.getFormatKey(), attr.getFormatKey() ) && same( old.getTitle(), attr.getTitle() ) )
        {
            return false;
        }
        // A change is written as delete plus insert rather than an UPDATE, so the whole row is
        // rebuilt from attr.
        deleteImpl( entityId, attr.getEntitySpecAttrId() );
        insert( entityId, attr );
        return true;
    }

    private static boolean same( String stored, String value )
    {
        return Objects.equals( stored, Utils.maskNull( value ) );
    }

    /**
     * После изменения элемента справочника адресов (дома, улицы, города, района, квартала) строки адресов на его домах собираются заново.
     */
    public void onUpdate( ServerContext context, Class<?> clazz, int id )
        throws SQLException, BGException
    {
        // Subquery returning the house ids affected by the changed directory item; each variant
        // takes the item id as its only parameter. For a house it is just that id, and a city
        // reaches its houses through their streets.
        String houses;
        if( clazz == House.class )
        {
            houses = "SELECT ?";
        }
        else if( clazz == Street.class )
        {
            houses = "SELECT id FROM address_house WHERE streetid=?";
        }
        else if( clazz == City.class )
        {
            houses = "SELECT h.id FROM address_house AS h INNER JOIN address_street AS s ON s.id=h.streetid WHERE s.cityid=?";
        }
        else if( clazz == Area.class )
        {
            houses = "SELECT id FROM address_house WHERE areaid=?";
        }
        else if( clazz == Quarter.class )
        {
            houses = "SELECT id FROM address_house WHERE quarterid=?";
        }
        else
        {
            // Other directory classes have no address rows to rebuild.
            return;
        }

        // Only the keys are collected here, and this result set is closed before the per-row reads
        // and updates below run on the same connection.
        List<EntityAttrAddress> addresses = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT " + idName() + ", " + typeName() + " FROM " + table + " WHERE " + addressHouseIdName + " IN (" + houses + ")" ) )
        {
            ps.setInt( 1, id );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    addresses.add( new EntityAttrAddress( rs.getInt( 1 ), rs.getInt( 2 ) ) );
                }
            }
        }

        AddressUtils utils = new AddressUtils( context );
        HouseDao houseDao = new HouseDao( con );
        try( PreparedStatement ps = con.prepareStatement( "UPDATE " + table + " SET address=? WHERE " + idName() + "=? AND " + typeName() + "=?" ) )
        {
            for( EntityAttrAddress key : addresses )
            {
                EntityAttrAddress address = get( key.getEntityId(), key.getEntitySpecAttrId() );
                // AddressUtils rebuilds the address text from the server setup, the house record
                // and the stored address fields; only the address column changes, and no history
                // entry is written.
                ps.setString( 1, utils.getAddress( context.getSetup(), houseDao.get( address.getHouseId() ), address ) );
                ps.setInt( 2, address.getEntityId() );
                ps.setInt( 3, address.getEntitySpecAttrId() );
                ps.executeUpdate();
            }
        }
    }
}
