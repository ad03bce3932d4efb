/*
 * Reads and writes the ranges in range_map_item for the single group given to the constructor.
 * Every query, reads and deletes included, is restricted to that map_id. The service layer creates
 * one instance per group and uses list for browsing and export, find to match existing rows during
 * import, and update to insert or change rows.
 */
package ru.seltevo.bgbilling.kernel.base.phone.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMapItem;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.dao.AbstractIdDao;

/**
 * Диапазоны одной группы (таблица range_map_item).
 */
public class RangeMapItemDao
    extends AbstractIdDao<RangeMapItem>
{
    /**
     * Group scope for every statement; a row belonging to another group is never read, changed or
     * deleted through this instance.
     */
    private final int mapId;

    public RangeMapItemDao( Connection con, int mapId )
    {
        super( con, 0, "range_map_item" );
        this.mapId = mapId;
    }

    /**
     * Диапазоны, чьё "от" начинается с node (null - все), по возрастанию границ.
     */
    public List<RangeMapItem> list( String node )
        throws BGException
    {
        // node is bound twice. When it is null, "? IS NULL" is true and every range of the group
        // is returned. "7495" becomes LIKE '7495%' on range_from.
        return list( "map_id=? AND (? IS NULL OR range_from LIKE CONCAT(?, '%'))", "range_from, range_to, date_from", mapId, node, node );
    }

    public RangeMapItem find( String rangeFrom, String rangeTo )
        throws BGException
    {
        // Matches on exact bounds only; import in update mode uses this to reuse an existing row's
        // id.
        return get( "map_id=? AND range_from=? AND range_to=?", mapId, rangeFrom, rangeTo );
    }

    public void deleteItem( int id )
        throws BGException
    {
        // execute appends mapId after id, so an id from another group deletes nothing.
        execute( "DELETE FROM range_map_item WHERE id=? AND map_id=?", id );
    }

    public void deleteAll()
        throws BGException
    {
        execute( "DELETE FROM range_map_item WHERE map_id=?" );
    }

    /**
     * The params are bound first and mapId is then bound to the next placeholder, so every query
     * passed here must end with the map_id parameter.
     */
    private void execute( String query, Object... params )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            int index = 1;
            for( Object param : params )
            {
                ps.setObject( index++, param );
            }
            ps.setInt( index, mapId );
            ps.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    @Override
    protected RangeMapItem getFromRS( ResultSet rs )
        throws SQLException
    {
        RangeMapItem result = new RangeMapItem();
        result.setId( rs.getInt( "id" ) );
        result.setRangeFrom( rs.getString( "range_from" ) );
        result.setRangeTo( rs.getString( "range_to" ) );
        result.setDateFrom( toDate( rs.getDate( "date_from" ) ) );
        result.setDateTo( toDate( rs.getDate( "date_to" ) ) );
        result.setTitle( rs.getString( "title" ) );
        return result;
    }

    /**
     * Id &lt;= 0 - новый диапазон.
     */
    @Override
    protected void updateImpl( RangeMapItem b )
        throws BGException, SQLException
    {
        boolean insert = b.getId() <= 0;
        String query = (insert ? "INSERT INTO" : "UPDATE") + " range_map_item SET range_from=?, range_to=?, date_from=?, date_to=?, title=?"
            + (insert ? ", map_id=?" : " WHERE map_id=? AND id=?");
        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
        {
            ps.setString( 1, b.getRangeFrom() );
            ps.setString( 2, b.getRangeTo() );
            ps.setDate( 3, toSqlDate( b.getDateFrom() ) );
            ps.setDate( 4, toSqlDate( b.getDateTo() ) );
            // A null title is stored as an empty string.
            ps.setString( 5, b.getTitle() != null ? b.getTitle() : "" );
            // Parameter 6 is map_id in both forms. In the insert it is the extra SET column, and
            // in the update it is the first WHERE condition, followed by id as parameter 7.
            ps.setInt( 6, mapId );
            if( !insert )
            {
                ps.setInt( 7, b.getId() );
            }
            ps.executeUpdate();
            if( insert )
            {
                b.setId( ServerUtils.lastInsertId( ps ) );
            }
        }
    }

    /**
     * Null dates stay null in both directions, so an open-ended period survives a round trip
     * through the database.
     */
    private static Date toDate( java.sql.Date date )
    {
        return date != null ? new Date( date.getTime() ) : null;
    }

    private static java.sql.Date toSqlDate( Date date )
    {
        return date != null ? new java.sql.Date( date.getTime() ) : null;
    }
}
