/*
 * Stores range groups in range_map, mapping rows to RangeMap by id and title. Listing and deleting
 * come from AbstractIdDao, and updateImpl either inserts or updates depending on the bean's id.
 */
package ru.seltevo.bgbilling.kernel.base.phone.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMap;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.dao.AbstractIdDao;

/**
 * Группы диапазонов (таблица range_map).
 */
public class RangeMapDao
    extends AbstractIdDao<RangeMap>
{
    public RangeMapDao( Connection con )
    {
        super( con, 0, "range_map" );
    }

    @Override
    protected RangeMap getFromRS( ResultSet rs )
        throws SQLException
    {
        RangeMap result = new RangeMap();
        result.setId( rs.getInt( "id" ) );
        result.setTitle( rs.getString( "title" ) );
        return result;
    }

    /**
     * Id &lt;= 0 - новая группа.
     */
    @Override
    protected void updateImpl( RangeMap b )
        throws BGException, SQLException
    {
        boolean insert = b.getId() <= 0;
        // Both forms use the MySQL "SET col=?" syntax, so title is always parameter 1 and id is
        // bound only for UPDATE, as parameter 2.
        try( PreparedStatement ps = con.prepareStatement( (insert ? "INSERT INTO" : "UPDATE") + " range_map SET title=?" + (insert ? "" : " WHERE id=?"),
            Statement.RETURN_GENERATED_KEYS ) )
        {
            ps.setString( 1, b.getTitle() );
            if( !insert )
            {
                ps.setInt( 2, b.getId() );
            }
            ps.executeUpdate();
            if( insert )
            {
                // The generated key is written back into the bean, so after an insert the caller
                // sees the new id.
                b.setId( ServerUtils.lastInsertId( ps ) );
            }
        }
    }
}
