/*
 * Maps rows of entity_spec_attr (id, title, type, history) to EntitySpecAttr objects and back. It
 * serves them as a directory looked up by id, by exact title, or as a full list ordered by id.
 * Rows are read through getFromRS and saved through updateImpl, which inserts or updates depending
 * on the id.
 */
package ru.seltevo.oss.kernel.entity.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.dao.AbstractIdDao;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;

/**
 * Справочник атрибутов спецификаций сущностей (таблица entity_spec_attr).
 */
public class EntitySpecAttrDao
    extends AbstractIdDao<EntitySpecAttr>
    implements Directory<EntitySpecAttr>
{
    public EntitySpecAttrDao( Connection con )
    {
        super( con, 0, "entity_spec_attr" );
    }

    @Override
    protected EntitySpecAttr getFromRS( ResultSet rs )
        throws SQLException
    {
        EntitySpecAttr attr = new EntitySpecAttr();
        attr.setId( rs.getInt( "id" ) );
        attr.setTitle( rs.getString( "title" ) );
        attr.setType( rs.getInt( "type" ) );
        attr.setHistory( rs.getBoolean( "history" ) );
        return attr;
    }

    @Override
    protected void updateImpl( EntitySpecAttr attr )
        throws SQLException
    {
        // An id of zero or less means a new record. With id 0 the statement is INSERT INTO ... SET
        // with three parameters. With id 7 it is UPDATE ... WHERE id=?, and 7 is bound as
        // parameter 4.
        boolean update = attr.getId() > 0;
        try( PreparedStatement ps = con.prepareStatement( (update ? "UPDATE " : "INSERT INTO ") + tableName + " SET title=?, type=?, history=?"
                                                          + (update ? " WHERE id=?" : ""), Statement.RETURN_GENERATED_KEYS ) )
        {
            ps.setString( 1, attr.getTitle() );
            ps.setInt( 2, attr.getType() );
            ps.setBoolean( 3, attr.isHistory() );
            if( update )
            {
                ps.setInt( 4, attr.getId() );
            }
            ps.executeUpdate();
            if( !update )
            {
                // The new id read from the statement is written back into attr. A second save of
                // the same object therefore takes the UPDATE branch instead of inserting a
                // duplicate row.
                attr.setId( ServerUtils.lastInsertId( ps ) );
            }
        }
    }

    @Override
    public EntitySpecAttr get( String title )
        throws BGException
    {
        // The title is bound as a parameter of the base class condition, so only an exact title
        // matches.
        return get( "title=?", title );
    }

    @Override
    public List<EntitySpecAttr> list()
        throws BGException
    {
        return list( null, "id" );
    }
}
