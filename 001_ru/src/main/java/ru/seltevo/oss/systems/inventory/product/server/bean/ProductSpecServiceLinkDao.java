/*
 * Stores service links of product specs in inv_product_spec_service_link. Reads go through the
 * overridden list, which left-joins the service table so each link carries its service title.
 * Writes always insert, and update(productSpecId, list) replaces a product's links by deleting
 * them all and then saving each new one.
 */
package ru.seltevo.oss.systems.inventory.product.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.dao.AbstractIdDao;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecServiceLink;

/**
 * Услуги спецификаций продуктов (таблица inv_product_spec_service_link), с названием услуги.
 */
public class ProductSpecServiceLinkDao
    extends AbstractIdDao<ProductSpecServiceLink>
{
    public ProductSpecServiceLinkDao( Connection con )
    {
        super( con, 0, "inv_product_spec_service_link" );
    }

    @Override
    protected ProductSpecServiceLink getFromRS( ResultSet rs )
        throws SQLException
    {
        // Expects the serviceTitle column produced by the join in list(where, orderBy, params); a
        // SELECT of the link table alone would lack it.
        ProductSpecServiceLink link = new ProductSpecServiceLink();
        link.setId( rs.getInt( "id" ) );
        link.setProductSpecId( rs.getInt( "productSpecId" ) );
        link.setServiceId( rs.getInt( "serviceId" ) );
        link.setDateFrom( rs.getDate( "dateFrom" ) );
        link.setDateTo( rs.getDate( "dateTo" ) );
        link.setServiceTitle( rs.getString( "serviceTitle" ) );
        return link;
    }

    /**
     * Связи продукта; с date - только действующие на эту дату.
     */
    public List<ProductSpecServiceLink> list( int productSpecId, Date date )
        throws BGException
    {
        // Binds four parameters: the product id, a flag that is true when date is null, and the
        // date twice. With a null date the flag makes the OR true, so every link of the product is
        // returned. With a date, a link matches when dateFrom is null or on or before it and
        // dateTo is null or on or after it, both ends inclusive. Results are ordered by id.
        return list( "productSpecId=? AND (? OR ((dateFrom IS NULL OR dateFrom<=?) AND (dateTo IS NULL OR dateTo>=?)))", "id", productSpecId, date == null,
            TimeUtils.convertDateToSqlDate( date ), TimeUtils.convertDateToSqlDate( date ) );
    }

    @Override
    public List<ProductSpecServiceLink> list( String where, String orderBy, Object... params )
        throws BGException
    {
        // orderBy is prefixed with link., so callers pass a bare column name, and where is
        // inserted as given. IFNULL turns a missing service into an empty title.
        String query = "SELECT link.*, IFNULL(s.title, '') AS serviceTitle FROM " + tableName + " AS link LEFT JOIN service AS s ON s.id=link.serviceId"
                       + (where != null ? " WHERE " + where : "") + (orderBy != null ? " ORDER BY link." + orderBy : "");
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            for( int i = 0; i < params.length; i++ )
            {
                // JDBC parameters are 1-based, hence i + 1, and params must follow the order of
                // the placeholders in where.
                ps.setObject( i + 1, params[i] );
            }
            List<ProductSpecServiceLink> result = new java.util.ArrayList<>();
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    result.add( getFromRS( rs ) );
                }
            }
            return result;
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    @Override
    protected void updateImpl( ProductSpecServiceLink link )
        throws SQLException
    {
        // Insert only: the link's current id is ignored and replaced with the generated key, and
        // serviceTitle is not stored.
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO " + tableName + " SET productSpecId=?, serviceId=?, dateFrom=?, dateTo=?",
            Statement.RETURN_GENERATED_KEYS ) )
        {
            ps.setInt( 1, link.getProductSpecId() );
            ps.setInt( 2, link.getServiceId() );
            ps.setDate( 3, TimeUtils.convertDateToSqlDate( link.getDateFrom() ) );
            ps.setDate( 4, TimeUtils.convertDateToSqlDate( link.getDateTo() ) );
            ps.executeUpdate();
            link.setId( ServerUtils.lastInsertId( ps ) );
        }
    }

    /**
     * Заменяет все связи продукта на list.
     */
    public void update( int productSpecId, List<ProductSpecServiceLink> list )
        throws BGException
    {
        // Deletes all existing links of the product first, then saves each element of list in
        // order.
        delete( "productSpecId=?", productSpecId );
        for( ProductSpecServiceLink link : list )
        {
            // Each link is bound to productSpecId, overwriting whatever product id the element
            // carried.
            link.setProductSpecId( productSpecId );
            update( link );
        }
    }
}
