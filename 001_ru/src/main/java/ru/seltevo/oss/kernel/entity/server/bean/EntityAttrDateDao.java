/*
 * Stores date values in the default value column, converting Java dates to SQL dates with
 * TimeUtils on both insert and update. A null date deletes the row, and a row with a NULL date
 * reads back as no value.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrDate;

/**
 * Значения-даты; дата null удаляет значение.
 */
public class EntityAttrDateDao
    extends EntityAttrDefaultDao<EntityAttrDate>
{
    public EntityAttrDateDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao, String table )
    {
        super( con, entityAttrDao, table );
    }

    @Override
    public EntityAttrDate get( int entityId, int entitySpecAttrId )
        throws SQLException
    {
        try( PreparedStatement ps = getSelectPS( entityId, entitySpecAttrId ); ResultSet rs = ps.executeQuery() )
        {
            // A row whose date is NULL is treated the same as no row, so get returns null in both
            // cases.
            return rs.next() && rs.getDate( 1 ) != null ? new EntityAttrDate( entityId, entitySpecAttrId, rs.getDate( 1 ) ) : null;
        }
    }

    @Override
    public void insert( int entityId, EntityAttr attr )
        throws SQLException
    {
        try( PreparedStatement ps = getInsertPS( entityId, attr.getEntitySpecAttrId() ) )
        {
            ps.setDate( 3, TimeUtils.convertDateToSqlDate( ((EntityAttrDate)attr).getValue() ) );
            ps.executeUpdate();
        }
    }

    @Override
    protected boolean updateImpl( int entityId, EntityAttrDate attr )
        throws SQLException
    {
        if( attr.getValue() == null )
        {
            return deleteImpl( entityId, attr.getEntitySpecAttrId() );
        }
        // updateValue inserts the row if it is missing and reports a change by comparing the text
        // of the old and new dates.
        return updateValue( entityId, attr.getEntitySpecAttrId(), TimeUtils.convertDateToSqlDate( attr.getValue() ) );
    }
}
