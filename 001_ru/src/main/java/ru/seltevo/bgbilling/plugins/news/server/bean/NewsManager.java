/*
 * Reads the news shown to one contract on a given day. A single query takes the items that have
 * started and not yet expired and that are either general or addressed to the contract. Each row
 * is mapped into a News bean.
 */
package ru.seltevo.bgbilling.plugins.news.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.plugins.news.common.bean.News;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.TimeUtils;

/**
 * Новости (news: id, dt, date2 - показывать до, cid - договор, 0 - всем, title, body).
 */
public class NewsManager
{
    /**
     * Новости договора, действующие на дату (null - сегодня), от новых к старым.
     */
    public static List<News> getNewsList( Setup setup, Date date, int contractId )
        throws BGException
    {
        List<News> result = new ArrayList<>();
        // The pooled connection and the statement are closed by try-with-resources on every path.
        try( Connection con = setup.getDBConnectionFromPool();
             PreparedStatement ps = con.prepareStatement( "SELECT id, dt, title, body FROM news WHERE dt<=? AND (date2 IS NULL OR date2>=?) AND cid IN (0, ?) ORDER BY dt DESC, id DESC" ) )
        {
            // Both date bounds are inclusive: an item whose dt and date2 both equal the day is
            // shown, while one whose date2 is the day before is not. A contractId of 0 matches
            // only the general news.
            java.sql.Date day = TimeUtils.convertDateToSqlDate( date != null ? date : new Date() );
            ps.setDate( 1, day );
            ps.setDate( 2, day );
            ps.setInt( 3, contractId );
            try( ResultSet rs = ps.executeQuery() )
            {
                while( rs.next() )
                {
                    News news = new News();
                    news.setId( rs.getInt( 1 ) );
                    news.setDate( rs.getDate( 2 ) );
                    news.setTitle( rs.getString( 3 ) );
                    news.setBody( rs.getString( 4 ) );
                    result.add( news );
                }
            }
        }
        catch( SQLException e )
        {
            // SQL errors are rethrown as BGException.
            throw new BGException( e );
        }
        return result;
    }
}
