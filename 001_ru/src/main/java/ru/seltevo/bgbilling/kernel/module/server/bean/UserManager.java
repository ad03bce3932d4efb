/*
 * Reads, creates, updates and deletes rows of the user table through a connection passed in by the
 * caller. The caller keeps ownership of that connection and its transaction, since close() does
 * nothing and no method here commits. list() maps every row, in title order, into User beans.
 * update() builds one INSERT or UPDATE statement whose placeholders depend on whether the user is
 * new and whether a password was given, and delete() removes a row by id. Every SQLException is
 * rethrown wrapped in BGException.
 */
package ru.seltevo.bgbilling.kernel.module.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.common.Utils;

/**
 * Пользователи биллинга (таблица user) на соединении вызывающего; пароль хранится как MD5.
 */
public class UserManager
    implements AutoCloseable
{
    private final Connection con;

    public UserManager( Connection con )
    {
        this.con = con;
    }

    public List<User> list()
        throws BGException
    {
        List<User> result = new ArrayList<>();
        // The column positions 1 to 8 read below follow this SELECT list, so reordering the
        // columns needs the same change in the getters.
        try( PreparedStatement ps = con.prepareStatement( "SELECT id, login, title, pswd, status, role_id, contract_pid, contract_cid FROM user ORDER BY title" );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                User user = new User();
                user.setId( rs.getInt( 1 ) );
                user.setName( rs.getString( 2 ) );
                user.setTitle( rs.getString( 3 ) );
                // The bean receives the pswd column as stored, which is the digest and not a plain
                // password.
                user.setPassword( rs.getString( 4 ) );
                user.setStatus( rs.getInt( 5 ) );
                user.setRoleId( rs.getInt( 6 ) );
                user.setContractPid( rs.getInt( 7 ) );
                user.setContractCid( rs.getInt( 8 ) );
                result.add( user );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }

    /**
     * Новый (id=0) или изменённый пользователь; пароль меняется, если pswd не пуст. Возвращает код пользователя.
     */
    public int update( User user, String pswd )
        throws BGException
    {
        // Any id of zero or below counts as new, so a bean built with the default id 0 is
        // inserted.
        boolean isNew = user.getId() <= 0;
        // Placeholder order is the six fixed fields, then pswd only when a password is given, then
        // id only for an update. For example, an update with a password binds pswd at 7 and id at
        // 8, and an update without one binds id at 7.
        String query = (isNew ? "INSERT INTO user SET " : "UPDATE user SET ")
                       + "login=?, title=?, status=?, role_id=?, contract_pid=?, contract_cid=?"
                       + (Utils.notEmptyString( pswd ) ? ", pswd=?" : "") + (isNew ? "" : " WHERE id=?");
        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
        {
            // The running index follows the same two conditions as the query text, so any change
            // to one must be made to the other or values land in the wrong columns.
            int index = 1;
            ps.setString( index++, user.getName() );
            ps.setString( index++, user.getTitle() );
            ps.setInt( index++, user.getStatus() );
            ps.setInt( index++, user.getRoleId() );
            ps.setInt( index++, user.getContractPid() );
            ps.setInt( index++, user.getContractCid() );
            if( Utils.notEmptyString( pswd ) )
            {
                ps.setString( index++, Utils.getDigest( pswd, "UTF-8" ) );
            }
            if( !isNew )
            {
                ps.setInt( index++, user.getId() );
            }
            ps.executeUpdate();
            // For an insert, the generated key is written back into the bean, so both the return
            // value and the caller's object carry the new id.
            if( isNew )
            {
                try( ResultSet rs = ps.getGeneratedKeys() )
                {
                    rs.next();
                    user.setId( rs.getInt( 1 ) );
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return user.getId();
    }

    public void delete( int id )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "DELETE FROM user WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            ps.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    @Override
    public void close()
    {
    }
}
