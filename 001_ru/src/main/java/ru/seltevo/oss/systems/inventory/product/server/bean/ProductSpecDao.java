/*
 * Reads and writes product specs in inv_product_spec together with their entity attributes, built
 * on AbstractEntityAttrDao. getFromRS turns a row into a ProductSpec and can also load attributes.
 * updateImpl inserts or updates the row and then hands attributes on. delete removes attributes
 * before the row, and move re-parents a set of specs. Id sets such as tariffIds or depends live in
 * single text columns and are converted with Utils on the way in and out.
 */
package ru.seltevo.oss.systems.inventory.product.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Set;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.entity.server.bean.AbstractEntityAttrDao;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpec;

/**
 * Спецификации продуктов (таблица inv_product_spec) с атрибутами сущности (таблицы entity_attr_*_product_spec).
 */
public class ProductSpecDao
    extends AbstractEntityAttrDao<ProductSpec>
{
    public ProductSpecDao( Connection con, int userId )
    {
        super( con, 0, userId, "inv_product_spec", "product_spec", ENTITY_SUPPORT );
    }

    @Override
    protected ProductSpec getFromRS( ResultSet rs, boolean loadAttributes )
        throws SQLException, BGException
    {
        // Set-valued columns (tariffIds, contractLabels, depends, incompatible,
        // hideForContractLabels) are parsed from strings into Integer sets. dateFrom and dateTo
        // are read as timestamps and converted to Date. A null data column becomes "{}", so a
        // loaded spec always has a non-null data string.
        ProductSpec spec = ProductSpec.builder()
            .setId( rs.getInt( "id" ) )
            .setParentId( rs.getInt( "parentId" ) )
            .setModuleId( rs.getInt( "moduleId" ) )
            .setEntitySpecId( rs.getInt( "entitySpecId" ) )
            .setTitle( rs.getString( "title" ) )
            .setIdentifier( rs.getString( "identifier" ) )
            .setPeriodic( rs.getBoolean( "periodic" ) )
            .setNotRealtime( rs.getBoolean( "notRealtime" ) )
            .setPriority( rs.getInt( "priority" ) )
            .setDateFrom( TimeUtils.convertTimestampToDate( rs.getTimestamp( "dateFrom" ) ) )
            .setDateTo( TimeUtils.convertTimestampToDate( rs.getTimestamp( "dateTo" ) ) )
            .setActivationByCustomer( rs.getBoolean( "activationByCustomer" ) )
            .setDeactivationByCustomer( rs.getBoolean( "deactivationByCustomer" ) )
            .setComment( rs.getString( "comment" ) )
            .setDescription( rs.getString( "description" ) )
            .setTariffIds( Utils.toIntegerSet( rs.getString( "tariffIds" ) ) )
            .setContractLabels( Utils.toIntegerSet( rs.getString( "contractLabels" ) ) )
            .setDepends( Utils.toIntegerSet( rs.getString( "depends" ) ) )
            .setIncompatible( Utils.toIntegerSet( rs.getString( "incompatible" ) ) )
            .setHideForCustomer( rs.getBoolean( "hideForCustomer" ) )
            .setHideForContractGroupsMode( rs.getInt( "hideForContractGroupsMode" ) )
            .setHideForContractLabels( Utils.toIntegerSet( rs.getString( "hideForContractLabels" ) ) )
            .setData( rs.getString( "data" ) != null ? rs.getString( "data" ) : "{}" )
            .build();
        // Attributes need both the spec's entitySpecId and its id, so they are fetched only after
        // the bean has been built from the row.
        if( loadAttributes )
        {
            spec.setEntityAttributes( getEntityAttributes( spec.getEntitySpecId(), spec.getId(), false ) );
        }
        return spec;
    }

    @Override
    protected ProductSpec getFromRS( ResultSet rs )
        throws SQLException, BGException
    {
        // The overridden base hook reads specs without attributes; within this class only
        // getWithAttributes passes true.
        return getFromRS( rs, false );
    }

    /**
     * Спецификация с атрибутами.
     */
    public ProductSpec getWithAttributes( int id )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM " + tableName + " WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            try( ResultSet rs = ps.executeQuery() )
            {
                // Returns null when no row has this id; an SQLException is rethrown as
                // BGException.
                return rs.next() ? getFromRS( rs, true ) : null;
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Запись спецификации; атрибуты заменяются, если они заданы.
     */
    @Override
    protected void updateImpl( ProductSpec spec )
        throws BGException, SQLException
    {
        // A positive id updates that row and 0 or below inserts. The SET list has 22 placeholders,
        // and an update binds the id as the 23rd, in the WHERE clause.
        boolean update = spec.getId() > 0;
        try( PreparedStatement ps = con.prepareStatement( (update ? "UPDATE " : "INSERT INTO ") + tableName
                                                          + " SET parentId=?, moduleId=?, entitySpecId=?, title=?, identifier=?, periodic=?, notRealtime=?, priority=?, dateFrom=?, dateTo=?,"
                                                          + " activationByCustomer=?, deactivationByCustomer=?, comment=?, description=?, tariffIds=?, contractLabels=?, depends=?, incompatible=?,"
                                                          + " hideForCustomer=?, hideForContractGroupsMode=?, hideForContractLabels=?, data=?"
                                                          + (update ? " WHERE id=?" : ""), Statement.RETURN_GENERATED_KEYS ) )
        {
            // i tracks the parameter index so each setter lines up with the SET list; adding or
            // reordering a column means changing both in the same order.
            int i = 1;
            ps.setInt( i++, spec.getParentId() );
            ps.setInt( i++, spec.getModuleId() );
            ps.setInt( i++, spec.getEntitySpecId() );
            // Text columns go through Utils.maskNull and id sets through ids(), which turns a null
            // set into an empty string; data is bound as given.
            ps.setString( i++, Utils.maskNull( spec.getTitle() ) );
            ps.setString( i++, Utils.maskNull( spec.getIdentifier() ) );
            ps.setBoolean( i++, spec.isPeriodic() );
            ps.setBoolean( i++, spec.isNotRealtime() );
            ps.setInt( i++, spec.getPriority() );
            ps.setDate( i++, TimeUtils.convertDateToSqlDate( spec.getDateFrom() ) );
            ps.setDate( i++, TimeUtils.convertDateToSqlDate( spec.getDateTo() ) );
            ps.setBoolean( i++, spec.isActivationByCustomer() );
            ps.setBoolean( i++, spec.isDeactivationByCustomer() );
            ps.setString( i++, Utils.maskNull( spec.getComment() ) );
            ps.setString( i++, Utils.maskNull( spec.getDescription() ) );
            ps.setString( i++, ids( spec.getTariffIds() ) );
            ps.setString( i++, ids( spec.getContractLabels() ) );
            ps.setString( i++, ids( spec.getDepends() ) );
            ps.setString( i++, ids( spec.getIncompatible() ) );
            ps.setBoolean( i++, spec.isHideForCustomer() );
            ps.setInt( i++, spec.getHideForContractGroupsMode() );
            ps.setString( i++, ids( spec.getHideForContractLabels() ) );
            ps.setString( i++, spec.getData() );
            if( update )
            {
                ps.setInt( i++, spec.getId() );
            }
            ps.executeUpdate();
            if( !update )
            {
                // A new spec receives its generated key here, before attributes are written, so
                // updateEntityAttributes gets the real id rather than 0.
                spec.setId( ServerUtils.lastInsertId( ps ) );
            }
        }
        // A null value leaves stored attributes as they are, letting callers save the row alone; a
        // non-null value, empty included, is handed to updateEntityAttributes.
        if( spec.getEntityAttributes() != null )
        {
            updateEntityAttributes( spec.getId(), spec.getEntityAttributes() );
        }
    }

    private static String ids( Set<Integer> ids )
    {
        // Null becomes an empty string; otherwise Utils.toString renders the set for the text
        // column, which getFromRS reads back with Utils.toIntegerSet.
        return ids != null ? Utils.toString( ids ) : "";
    }

    /**
     * Удаление спецификации с её атрибутами.
     */
    @Override
    public int delete( int id )
        throws BGException
    {
        try
        {
            // Attributes go first; if their removal throws, the exception leaves before
            // super.delete runs, so the spec row stays. The result is whatever the base delete
            // returns.
            deleteEntityAttributes( id );
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return super.delete( id );
    }

    public void move( int parentId, Set<Integer> ids )
        throws BGException
    {
        // One prepared statement is reused and executed separately for each id; an empty set runs
        // no update.
        try( PreparedStatement ps = con.prepareStatement( "UPDATE " + tableName + " SET parentId=? WHERE id=?" ) )
        {
            for( int id : ids )
            {
                ps.setInt( 1, parentId );
                ps.setInt( 2, id );
                // An id with no row updates nothing, and a failure on one id is thrown as
                // BGException without undoing updates already run in this loop.
                ps.executeUpdate();
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }
}
