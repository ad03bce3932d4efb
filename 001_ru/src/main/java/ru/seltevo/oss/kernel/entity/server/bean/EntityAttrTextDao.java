/*
 * Reads and writes text values of entity attributes through the prepared statements of the default
 * attribute DAO, in the table given to the constructor. get reads column 1 of the selected row,
 * insert fills parameter 3 of the insert statement, and an update with null or empty text goes to
 * deleteImpl instead of updateValue.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.oss.kernel.entity.common.bean.EntityAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrText;

/**
 * Текстовые значения; пустой текст удаляет значение.
 */
public class EntityAttrTextDao
    extends EntityAttrDefaultDao<EntityAttrText>
{
    public EntityAttrTextDao( Connection con, AbstractEntityAttrDao<?> entityAttrDao, String table )
    {
        super( con, entityAttrDao, table );
    }

    @Override
    public EntityAttrText get( int entityId, int entitySpecAttrId )
        throws SQLException
    {
        // The statement and the result set are both closed by try-with-resources. When no row is
        // found the result is null, not an attribute with empty text.
        try( PreparedStatement ps = getSelectPS( entityId, entitySpecAttrId ); ResultSet rs = ps.executeQuery() )
        {
            return rs.next() ? new EntityAttrText( entityId, entitySpecAttrId, rs.getString( 1 ) ) : null;
        }
    }

    @Override
    public void insert( int entityId, EntityAttr attr )
        throws SQLException
    {
        try( PreparedStatement ps = getInsertPS( entityId, attr.getEntitySpecAttrId() ) )
        {
            // Only parameter 3 is set here. The cast throws ClassCastException for any EntityAttr
            // that is not an EntityAttrText.
            ps.setString( 3, ((EntityAttrText)attr).getValue() );
            ps.executeUpdate();
        }
    }

    @Override
    protected boolean updateImpl( int entityId, EntityAttrText attr )
        throws SQLException
    {
        // Null and "" are handled the same way. Whitespace-only text such as " " is not empty, so
        // updateValue stores it.
        if( attr.getValue() == null || attr.getValue().isEmpty() )
        {
            return deleteImpl( entityId, attr.getEntitySpecAttrId() );
        }
        return updateValue( entityId, attr.getEntitySpecAttrId(), attr.getValue() );
    }
}
