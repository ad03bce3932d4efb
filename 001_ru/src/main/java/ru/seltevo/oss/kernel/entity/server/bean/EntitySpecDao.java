/*
 * Stores entity specifications in entity_spec and their ordered attribute lists in
 * entity_spec_attr_link, and serves them as a directory. Reading a spec row runs a second query on
 * the link table and resolves each linked attribute id through its own EntitySpecAttrDao on the
 * same connection. Saving writes the title row first, then replaces every link row of the spec
 * with the current list, using the list index as pos. Deleting removes the links before the spec
 * row.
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
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpec;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;

/**
 * Справочник спецификаций сущностей (entity_spec) с их атрибутами по порядку (entity_spec_attr_link).
 */
public class EntitySpecDao
    extends AbstractIdDao<EntitySpec>
    implements Directory<EntitySpec>
{
    /**
     * Shares this DAO's connection and is used only to turn linked attribute ids into
     * EntitySpecAttr objects while reading.
     */
    private final EntitySpecAttrDao attrDao;

    public EntitySpecDao( Connection con )
    {
        super( con, 0, "entity_spec" );
        attrDao = new EntitySpecAttrDao( con );
    }

    @Override
    protected EntitySpec getFromRS( ResultSet rs )
        throws SQLException, BGException
    {
        EntitySpec spec = new EntitySpec();
        spec.setId( rs.getInt( "id" ) );
        spec.setTitle( rs.getString( "title" ) );
        // Each spec row read costs one extra query, plus one attrDao.get call per link row.
        try( PreparedStatement ps = con.prepareStatement( "SELECT entity_spec_attr_id FROM entity_spec_attr_link WHERE entity_spec_id=? ORDER BY pos" ) )
        {
            ps.setInt( 1, spec.getId() );
            try( ResultSet attrs = ps.executeQuery() )
            {
                while( attrs.next() )
                {
                    EntitySpecAttr attr = attrDao.get( attrs.getInt( 1 ) );
                    // A link whose attribute attrDao does not return is skipped, so the attribute
                    // list can be shorter than the number of link rows.
                    if( attr != null )
                    {
                        spec.getAttributeList().add( attr );
                    }
                }
            }
        }
        return spec;
    }

    /**
     * Название и состав спецификации: атрибуты по порядку списка.
     */
    @Override
    protected void updateImpl( EntitySpec spec )
        throws SQLException
    {
        // Uses the same insert-or-update rule as attributes. An id above zero updates the row;
        // otherwise the row is inserted and its new id is set on spec before any links are
        // written.
        boolean update = spec.getId() > 0;
        try( PreparedStatement ps = con.prepareStatement( (update ? "UPDATE " : "INSERT INTO ") + tableName + " SET title=?" + (update ? " WHERE id=?" : ""),
            Statement.RETURN_GENERATED_KEYS ) )
        {
            ps.setString( 1, spec.getTitle() );
            if( update )
            {
                ps.setInt( 2, spec.getId() );
            }
            ps.executeUpdate();
            if( !update )
            {
                spec.setId( ServerUtils.lastInsertId( ps ) );
            }
        }
        // Links are replaced as a whole, so reordering or removing attributes needs no diff. This
        // step must come after the insert, because a new spec only has its id from that point on.
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM entity_spec_attr_link WHERE entity_spec_id=?" ) )
        {
            ps.setInt( 1, spec.getId() );
            ps.executeUpdate();
        }
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO entity_spec_attr_link SET entity_spec_id=?, entity_spec_attr_id=?, pos=?" ) )
        {
            // An empty attribute list leaves the spec with no link rows at all.
            for( int i = 0; i < spec.getAttributeList().size(); i++ )
            {
                ps.setInt( 1, spec.getId() );
                ps.setInt( 2, spec.getAttributeList().get( i ).getId() );
                // pos is the zero-based list index, and getFromRS reads links back ORDER BY pos,
                // so the saved order is restored. For attribute ids [5, 2] the rows written are
                // (id, 5, 0) and (id, 2, 1).
                ps.setInt( 3, i );
                ps.executeUpdate();
            }
        }
    }

    @Override
    public EntitySpec get( String title )
        throws BGException
    {
        return get( "title=?", title );
    }

    @Override
    public List<EntitySpec> list()
        throws BGException
    {
        return list( null, "id" );
    }

    @Override
    public int delete( int id )
        throws BGException
    {
        // Link rows are removed first, so none is left pointing at a deleted spec. An SQLException
        // here is wrapped in BGException, and then the spec row is not deleted.
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM entity_spec_attr_link WHERE entity_spec_id=?" ) )
        {
            ps.setInt( 1, id );
            ps.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return super.delete( id );
    }
}
