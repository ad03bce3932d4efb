/*
 * Stores e-mail values in one text column named email, built with getData and parsed back with
 * EntityAttrEmail.parse. Rows in the companion table_mail link to the value row through its id and
 * are removed whenever the value row is deleted, including when an update clears all contacts.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrEmail;

/**
 * Значения e-mail: адреса текстом в колонке email ("Имя &lt;адрес&gt;, ..."); без адресов значение удаляется вместе с рассылками.
 */
public class EntityAttrEmailDao
    extends EntityAttrDefaultDao<EntityAttrEmail>
{
    public EntityAttrEmailDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao, String table )
    {
        super( con, entityAttrDao, table );
    }

    @Override
    protected String valueName()
    {
        // Overrides the default value column, so getSelectPS, getInsertPS and getUpdatePS all use
        // email.
        return "email";
    }

    @Override
    public EntityAttrEmail get( int entityId, int entitySpecAttrId )
        throws SQLException
    {
        try( PreparedStatement ps = getSelectPS( entityId, entitySpecAttrId ); ResultSet rs = ps.executeQuery() )
        {
            return rs.next() ? EntityAttrEmail.parse( entityId, entitySpecAttrId, rs.getString( 1 ) ) : null;
        }
    }

    @Override
    public void insert( int entityId, EntityAttr attr )
        throws SQLException
    {
        try( PreparedStatement ps = getInsertPS( entityId, attr.getEntitySpecAttrId() ) )
        {
            ps.setString( 3, ((EntityAttrEmail)attr).getData() );
            ps.executeUpdate();
        }
    }

    @Override
    protected boolean updateImpl( int entityId, EntityAttrEmail attr )
        throws SQLException
    {
        // A null or empty contact list is treated as a deletion rather than stored as an empty
        // string.
        if( attr.getContactList() == null || attr.getContactList().isEmpty() )
        {
            return deleteImpl( entityId, attr.getEntitySpecAttrId() );
        }
        return updateValue( entityId, attr.getEntitySpecAttrId(), attr.getData() );
    }

    @Override
    protected boolean deleteImpl( int entityId, int entitySpecAttrId )
        throws SQLException
    {
        // Linked mail rows are deleted first, because this join needs the value row that
        // super.deleteImpl removes next.
        try( PreparedStatement ps = con.prepareStatement( "DELETE m.* FROM " + table + "_mail AS m INNER JOIN " + table + " AS t ON t.id=m.eid WHERE t." + idName() + "=? AND t."
                                                          + typeName() + "=?" ) )
        {
            ps.setInt( 1, entityId );
            ps.setInt( 2, entitySpecAttrId );
            ps.executeUpdate();
        }
        // The result reflects only the value row, not how many mail rows were removed.
        return super.deleteImpl( entityId, entitySpecAttrId );
    }
}
