/*
 * Stores contract references as a contract id in the default value column and reads them back
 * joined to the contract table to get the contract title. A non-positive id removes the value, and
 * history records the id rather than the text of the value.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrContract;

/**
 * Значения-ссылки на договор; название - номер договора.
 */
public class EntityAttrContractDao
    extends EntityAttrDefaultDao<EntityAttrContract>
{
    public EntityAttrContractDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao, String table )
    {
        super( con, entityAttrDao, table );
    }

    @Override
    public EntityAttrContract get( int entityId, int entitySpecAttrId )
        throws SQLException
    {
        // The LEFT JOIN keeps the value even if no contract row matches its id; the title is then
        // null.
        try( PreparedStatement ps = con.prepareStatement( "SELECT v." + valueName() + ", c.title FROM " + table + " AS v LEFT JOIN contract AS c ON c.id=v." + valueName()
                                                          + " WHERE v." + idName() + "=? AND v." + typeName() + "=?" ) )
        {
            ps.setInt( 1, entityId );
            ps.setInt( 2, entitySpecAttrId );
            try( ResultSet rs = ps.executeQuery() )
            {
                return rs.next() ? new EntityAttrContract( entityId, entitySpecAttrId, rs.getInt( 1 ), rs.getString( 2 ) ) : null;
            }
        }
    }

    @Override
    public void insert( int entityId, EntityAttr attr )
        throws SQLException
    {
        try( PreparedStatement ps = getInsertPS( entityId, attr.getEntitySpecAttrId() ) )
        {
            ps.setInt( 3, ((EntityAttrContract)attr).getValue() );
            ps.executeUpdate();
        }
    }

    @Override
    protected boolean updateImpl( int entityId, EntityAttrContract attr )
        throws SQLException
    {
        // Example: 0 or -1 means no contract, so the row is deleted and the result says whether
        // one existed.
        if( attr.getValue() <= 0 )
        {
            return deleteImpl( entityId, attr.getEntitySpecAttrId() );
        }
        return updateValue( entityId, attr.getEntitySpecAttrId(), attr.getValue() );
    }

    /**
     * В истории - код договора-значения.
     */
    @Override
    protected void log( int entityId, int entitySpecAttrId, EntityAttrContract attr )
        throws SQLException
    {
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO " + table + "_log SET " + idName() + "=?, " + typeName() + "=?, val=?, dt_change=NOW(), user_id=?" ) )
        {
            ps.setInt( 1, entityId );
            ps.setInt( 2, entitySpecAttrId );
            // setObject with null writes NULL for a deleted value; otherwise the contract id is
            // written.
            ps.setObject( 3, attr != null ? attr.getValue() : null );
            // userId is read from the owning entityAttrDao, so history records the user set there.
            ps.setInt( 4, entityAttrDao.userId );
            ps.executeUpdate();
        }
    }
}
