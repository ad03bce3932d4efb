/*
 * Maps rows of inv_product_spec_activation_mode to ProductSpecActivationMode and back, plugging
 * into AbstractIdDao through getFromRS for reads and updateImpl for writes. The SQL uses MySQL's
 * INSERT ... SET form, so one column list serves both insert and update.
 */
package ru.seltevo.oss.systems.inventory.product.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.dao.AbstractIdDao;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecActivationMode;

/**
 * Режимы активации спецификаций продуктов (таблица inv_product_spec_activation_mode).
 */
public class ProductSpecActivationModeDao
    extends AbstractIdDao<ProductSpecActivationMode>
{
    public ProductSpecActivationModeDao( Connection con )
    {
        // The table name given here is what updateImpl reads back as tableName.
        super( con, 0, "inv_product_spec_activation_mode" );
    }

    @Override
    protected ProductSpecActivationMode getFromRS( ResultSet rs )
        throws SQLException
    {
        // Column names must match the table exactly, and the getDate results become the bean's
        // Date fields.
        return ProductSpecActivationMode.builder()
            .setId( rs.getInt( "id" ) )
            .setProductSpecId( rs.getInt( "productSpecId" ) )
            .setTitle( rs.getString( "title" ) )
            .setDateFrom( rs.getDate( "dateFrom" ) )
            .setDateTo( rs.getDate( "dateTo" ) )
            .setPeriodAmount( rs.getInt( "periodAmount" ) )
            .setPeriodMode( rs.getInt( "periodMode" ) )
            .setDeactivationMode( rs.getInt( "deactivationMode" ) )
            .setReactivationMode( rs.getInt( "reactivationMode" ) )
            .build();
    }

    @Override
    protected void updateImpl( ProductSpecActivationMode mode )
        throws SQLException
    {
        // A positive id means an existing row, while 0 or a negative id inserts. For example, id 0
        // yields INSERT INTO ... SET with eight parameters, and id 5 appends WHERE id=? as a
        // ninth.
        boolean update = mode.getId() > 0;
        try( PreparedStatement ps = con.prepareStatement( (update ? "UPDATE " : "INSERT INTO ") + tableName
                                                          + " SET productSpecId=?, title=?, dateFrom=?, dateTo=?, periodAmount=?, periodMode=?, deactivationMode=?, reactivationMode=?"
                                                          + (update ? " WHERE id=?" : ""), Statement.RETURN_GENERATED_KEYS ) )
        {
            // Positions 1 to 8 follow the SET list order, so reordering either side breaks the
            // mapping.
            ps.setInt( 1, mode.getProductSpecId() );
            ps.setString( 2, mode.getTitle() != null ? mode.getTitle() : "" );
            ps.setDate( 3, TimeUtils.convertDateToSqlDate( mode.getDateFrom() ) );
            ps.setDate( 4, TimeUtils.convertDateToSqlDate( mode.getDateTo() ) );
            ps.setInt( 5, mode.getPeriodAmount() );
            ps.setInt( 6, mode.getPeriodMode() );
            ps.setInt( 7, mode.getDeactivationMode() );
            ps.setInt( 8, mode.getReactivationMode() );
            if( update )
            {
                ps.setInt( 9, mode.getId() );
            }
            ps.executeUpdate();
            if( !update )
            {
                // On insert the generated key is written back into the passed mode, so the caller
                // sees its new id.
                mode.setId( ServerUtils.lastInsertId( ps ) );
            }
        }
    }
}
