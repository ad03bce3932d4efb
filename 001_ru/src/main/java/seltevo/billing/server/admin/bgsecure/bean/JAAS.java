/*
 * Installs a JVM-wide JAAS Configuration whose only entry, "bgbilling", requires UserLoginModule.
 * That module collects the login and password through the caller's CallbackHandler and accepts
 * them only when findUser finds an active user in UserMap. init must run before a LoginContext is
 * created with NAME; its setup argument is not used. Commit, abort and logout only return true, so
 * no principals are added to the Subject.
 */
package seltevo.billing.server.admin.bgsecure.bean;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import ru.seltevo.bgbilling.kernel.module.common.bean.User;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.bgbilling.server.util.UserMap;
import ru.seltevo.common.Utils;

/**
 * Вход пользователей биллинга через JAAS: конфигурация "bgbilling" проверяет логин и пароль
 * по таблице пользователей (UserMap); пароль хранится как MD5.
 */
public class JAAS
{
    public static final String NAME = "bgbilling";

    public static void init( Setup setup )
    {
        // This replaces the configuration for the whole JVM, and every name other than NAME gets
        // null, so LoginContexts for other names find no entry here.
        Configuration.setConfiguration( new Configuration()
        {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry( String name )
            {
                if( !NAME.equals( name ) )
                {
                    return null;
                }
                // The single module is REQUIRED and gets no options.
                return new AppConfigurationEntry[] { new AppConfigurationEntry( UserLoginModule.class.getName(),
                    AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, Map.of() ) };
            }
        } );
    }

    /**
     * Пользователь по логину и паролю или null. Заблокированные (status&gt;0) не входят.
     */
    public static User findUser( String login, String password )
    {
        // Every login scans all users in UserMap.
        for( User user : UserMap.getMap().values() )
        {
            // The login must match exactly and status must be 0. The given password goes through
            // Utils.getDigest with UTF-8 and is compared case-insensitively with the stored value,
            // so upper- or lower-case hex both match.
            if( user.getName().equals( login ) && user.getStatus() == 0
                && Utils.getDigest( password, "UTF-8" ).equalsIgnoreCase( user.getPassword() ) )
            {
                return user;
            }
        }
        return null;
    }

    public static class UserLoginModule
        implements LoginModule
    {
        /**
         * Set by initialize, which LoginContext calls before login.
         */
        private CallbackHandler handler;

        @Override
        public void initialize( Subject subject, CallbackHandler handler, Map<String, ?> sharedState, Map<String, ?> options )
        {
            this.handler = handler;
        }

        @Override
        public boolean login()
            throws LoginException
        {
            NameCallback name = new NameCallback( "login" );
            PasswordCallback password = new PasswordCallback( "password", false );
            try
            {
                handler.handle( new Callback[] { name, password } );
            }
            catch( Exception e )
            {
                // Any handler failure, including an unsupported callback, is reported as a
                // LoginException with the same message.
                throw new LoginException( e.getMessage() );
            }
            if( findUser( name.getName(), new String( password.getPassword() ) ) == null )
            {
                // A wrong login, wrong password or blocked user all give the same message.
                throw new FailedLoginException( "Неверное имя пользователя или пароль" );
            }
            return true;
        }

        @Override
        public boolean commit()
        {
            // Commit adds nothing to the Subject.
            return true;
        }

        @Override
        public boolean abort()
        {
            return true;
        }

        @Override
        public boolean logout()
        {
            return true;
        }
    }
}
