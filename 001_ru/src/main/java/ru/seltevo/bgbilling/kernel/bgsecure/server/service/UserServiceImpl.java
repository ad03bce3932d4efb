/*
 * Web service for billing users, built on UserManager over the service's connection. listUsers
 * blanks each password before returning the list. userUpdate and userDelete close the manager and
 * then call changed(). changed() commits the context's connection set, then rebuilds the login
 * user map and the role permissions. If the manager or the commit throws, the reload is skipped.
 * contractParameters returns the contract parameter ids and titles with the default read and write
 * rules taken from setup.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.service;

import jakarta.jws.WebService;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.common.service.UserService;
import ru.seltevo.bgbilling.kernel.container.security.server.PermissionOfRoles;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.kernel.module.server.bean.UserManager;
import ru.seltevo.bgbilling.server.util.UserMap;

/**
 * Пользователи биллинга. После изменения перечитываются пользователи входа (UserMap) и их роли (PermissionOfRoles).
 */
@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.bgsecure.common.service.UserService" )
public class UserServiceImpl
    extends AbstractService
    implements UserService
{
    @Override
    public List<User> listUsers()
        throws BGException
    {
        try( UserManager userManager = new UserManager( getConnection() ) )
        {
            List<User> users = userManager.list();
            // Passwords are nulled on the returned objects, so the list carries no password values
            // back to the client.
            users.forEach( user -> user.setPassword( null ) );
            return users;
        }
    }

    @Override
    public int userUpdate( User user, String pswd )
        throws BGException
    {
        int id;
        try( UserManager userManager = new UserManager( getConnection() ) )
        {
            // Keeps the returned id for the caller, since changed() runs after the manager is
            // closed.
            id = userManager.update( user, pswd );
        }
        // Commits right away rather than leaving it to the caller. It is not reached when the
        // update throws.
        changed();
        return id;
    }

    @Override
    public void userDelete( int id )
        throws BGException
    {
        try( UserManager userManager = new UserManager( getConnection() ) )
        {
            userManager.delete( id );
        }
        changed();
    }

    @Override
    public JSONObject contractParameters( int moduleId )
        throws BGException
    {
        JSONArray parameters = new JSONArray();
        try( PreparedStatement ps = getConnection().prepareStatement( "SELECT id, title FROM contract_parameters_pref ORDER BY id" );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                // Column 1 is the id and column 2 the title, matching the SELECT order above.
                parameters.put( new JSONObject().put( "id", rs.getInt( 1 ) ).put( "title", rs.getString( 2 ) ) );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        // When a setup key is absent, the default "1" is returned as the string read from setup.
        return new JSONObject().put( "userDefaultRead", setup.get( "contract.parameter.rule.read.user", "1" ) )
            .put( "userDefaultWrite", setup.get( "contract.parameter.rule.write.user", "1" ) ).put( "contractParameters", parameters );
    }

    private void changed()
        throws BGException
    {
        try
        {
            // Commit comes first, so the work of this call is committed before UserMap and
            // PermissionOfRoles are reloaded.
            context.getConnectionSet().commit();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        UserMap.initUserMap();
        PermissionOfRoles.getInstance().reloadUserRoles();
    }
}
