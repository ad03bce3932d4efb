/*
 * Caches billing users by id. initUserMap reads the whole user table through a pooled connection
 * and swaps in a new read-only map, and getMap and getUser read whichever map was last published.
 * Setup.setSetup must run before initUserMap.
 */
package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.module.common.bean.User;

/**
 * Пользователи биллинга из таблицы user по кодам.
 */
public class UserMap
{
    private static final Logger logger = LogManager.getLogger();

    /**
     * Empty until the first successful load; volatile so that all threads see a new map at once.
     */
    private static volatile Map<Integer, User> map = Collections.emptyMap();

    public static void initUserMap()
    {
        Map<Integer, User> users = new LinkedHashMap<>();
        try( Connection con = Setup.getSetup().getDBConnectionFromPool();
             Statement st = con.createStatement();
             ResultSet rs = st.executeQuery( "SELECT id, login, title, pswd, status, role_id, contract_pid, contract_cid FROM user ORDER BY title" ) )
        {
            while( rs.next() )
            {
                User user = new User();
                user.setId( rs.getInt( 1 ) );
                user.setName( rs.getString( 2 ) );
                user.setTitle( rs.getString( 3 ) );
                user.setPassword( rs.getString( 4 ) );
                user.setStatus( rs.getInt( 5 ) );
                user.setRoleId( rs.getInt( 6 ) );
                user.setContractPid( rs.getInt( 7 ) );
                user.setContractCid( rs.getInt( 8 ) );
                // LinkedHashMap keeps the title order from the query.
                users.put( user.getId(), user );
            }
        }
        catch( SQLException e )
        {
            logger.error( e.getMessage(), e );
            // On a database error the previous map stays in use.
            return;
        }
        map = Collections.unmodifiableMap( users );
    }

    public static Map<Integer, User> getMap()
    {
        return map;
    }

    public static User getUser( int id )
    {
        // Null for an id that is not in the last loaded map.
        return map.get( id );
    }
}
