/*
 * Stores flag values in the default value column, reading them back with getBoolean and writing
 * them with setBoolean. Changes go through updateValue, which compares a boolean as the text "1"
 * or "0" against the stored value.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrBoolean;

/**
 * Значения-флаги (0/1).
 */
public class EntityAttrBooleanDao
    extends EntityAttrDefaultDao<EntityAttrBoolean>
{
    public EntityAttrBooleanDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao, String table )
    {
        super( con, entityAttrDao, table );
    }

    @Override
    public EntityAttrBoolean get( int entityId, int entitySpecAttrId )
        throws SQLException
    {
        try( PreparedStatement ps = getSelectPS( entityId, entitySpecAttrId ); ResultSet rs = ps.executeQuery() )
        {
            // No row means no value; false is stored as a row just like true and is never turned
            // into a deletion here.
            return rs.next() ? new EntityAttrBoolean( entityId, entitySpecAttrId, rs.getBoolean( 1 ) ) : null;
        }
    }

    @Override
    public void insert( int entityId, EntityAttr attr )
        throws SQLException
    {
        try( PreparedStatement ps = getInsertPS( entityId, attr.getEntitySpecAttrId() ) )
        {
            // getInsertPS leaves only parameter 3 unset, and this line fills it.
            ps.setBoolean( 3, ((EntityAttrBoolean)attr).getValue() );
            ps.executeUpdate();
        }
    }

    @Override
    protected boolean updateImpl( int entityId, EntityAttrBoolean attr )
        throws SQLException
    {
        return updateValue( entityId, attr.getEntitySpecAttrId(), attr.getValue() );
    }
}
