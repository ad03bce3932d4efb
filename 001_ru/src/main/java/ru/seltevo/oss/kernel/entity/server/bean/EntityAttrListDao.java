/*
 * Stores list values as an item code plus a custom_value column, reading them back joined to
 * table_values for the item title. A positive code selects an item, while code 0 carries free text
 * in custom_value. updateImpl deletes, keeps or replaces the row by delete and insert, and log
 * stores the code together with a title. The title lookup in log re-reads the row that updateImpl
 * has just written.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Objects;

import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrList;

/**
 * Значения-списки: код элемента из table_values (0 - своё значение в custom_value); код &lt; 0 или пустое своё значение удаляют значение.
 */
public class EntityAttrListDao
    extends EntityAttrDefaultDao<EntityAttrList>
{
    public EntityAttrListDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao, String table )
    {
        super( con, entityAttrDao, table );
    }

    @Override
    public EntityAttrList get( int entityId, int entitySpecAttrId )
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT v." + valueName() + ", v.custom_value, i.title FROM " + table + " AS v LEFT JOIN " + table + "_values AS i ON i.id=v."
                                                          + valueName() + " WHERE v." + idName() + "=? AND v." + typeName() + "=?" ) )
        {
            ps.setInt( 1, entityId );
            ps.setInt( 2, entitySpecAttrId );
            try( ResultSet rs = ps.executeQuery() )
            {
                if( !rs.next() )
                {
                    return null;
                }
                int value = rs.getInt( 1 );
                // Example: code 7 takes its title from the joined item row, while code 0 uses
                // custom_value as the title; custom_value is copied in both cases.
                EntityAttrList result = new EntityAttrList( entityId, entitySpecAttrId, value, value > 0 ? rs.getString( 3 ) : rs.getString( 2 ) );
                result.setCustomValue( rs.getString( 2 ) );
                return result;
            }
        }
    }

    @Override
    public void insert( int entityId, EntityAttr attr )
        throws SQLException
    {
        EntityAttrList list = (EntityAttrList)attr;
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO " + table + " SET " + idName() + "=?, " + typeName() + "=?, " + valueName() + "=?, custom_value=?" ) )
        {
            ps.setInt( 1, entityId );
            ps.setInt( 2, list.getEntitySpecAttrId() );
            ps.setInt( 3, list.getValue() );
            // An item code sets custom_value to an empty string, so that row holds no free text.
            ps.setString( 4, list.getValue() > 0 ? "" : Utils.maskNull( list.getCustomValue() ) );
            ps.executeUpdate();
        }
    }

    @Override
    protected boolean updateImpl( int entityId, EntityAttrList attr )
        throws SQLException
    {
        // Example: -1 deletes; 0 with blank custom text deletes; 0 with "x" is kept; 3 is kept
        // whatever the custom text.
        if( attr.getValue() < 0 || (attr.getValue() == 0 && Utils.isBlankString( attr.getCustomValue() )) )
        {
            return deleteImpl( entityId, attr.getEntitySpecAttrId() );
        }
        EntityAttrList old = get( entityId, attr.getEntitySpecAttrId() );
        // Custom text is trimmed, and with an item code it becomes "", which is what insert
        // stores, so an unchanged value compares equal.
        String customValue = attr.getValue() > 0 ? "" : attr.getCustomValue().trim();
        if( old != null && old.getValue() == attr.getValue() && Objects.equals( old.getCustomValue(), customValue ) )
        {
            return false;
        }
        // attr itself is changed so that insert writes the normalized custom text; the caller's
        // object sees the change too.
        attr.setCustomValue( customValue );
        deleteImpl( entityId, attr.getEntitySpecAttrId() );
        insert( entityId, attr );
        return true;
    }

    /**
     * В истории списка - код элемента и его название (своё значение - с кодом 0).
     */
    @Override
    protected void log( int entityId, int entitySpecAttrId, EntityAttrList attr )
        throws SQLException
    {
        String title = null;
        if( attr != null )
        {
            // update logs attr only when get finds a row, so for a positive code this re-read
            // finds the row just written.
            title = attr.getValue() > 0 ? Utils.maskNull( get( entityId, entitySpecAttrId ).getTitle() ) : attr.getCustomValue();
        }
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO " + table + "_log SET " + idName() + "=?, " + typeName() + "=?, val=?, title=?, dt_change=NOW(), user_id=?" ) )
        {
            ps.setInt( 1, entityId );
            ps.setInt( 2, entitySpecAttrId );
            ps.setObject( 3, attr != null ? attr.getValue() : null );
            ps.setString( 4, title );
            ps.setInt( 5, entityAttrDao.userId );
            ps.executeUpdate();
        }
    }
}
