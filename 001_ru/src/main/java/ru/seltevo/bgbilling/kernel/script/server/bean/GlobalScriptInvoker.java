/*
 * Runs a dynamically loaded class from a one-line command. The first whitespace-separated word
 * names the class, and the remaining words become string arguments. A public instance method
 * execute(Setup, ConnectionSet) is preferred: it runs on a new instance with its own connection
 * set, which is committed only after a normal return. Otherwise a public main(String[]) receives
 * the arguments. Exceptions thrown inside the invoked code are rethrown as they are rather than
 * wrapped.
 */
package ru.seltevo.bgbilling.kernel.script.server.bean;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.dynamic.server.DynamicClassManager;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.sql.ConnectionSet;

/**
 * Запуск динамического класса: "имя.класса [параметры]". Вызывается метод экземпляра
 * execute(Setup, ConnectionSet), а если его нет - static main(String[]) с параметрами.
 */
public class GlobalScriptInvoker
{
    private static final Logger logger = LogManager.getLogger();

    public static void invoke( String param )
        throws Exception
    {
        // For example, "  my.Job a  b " is trimmed and split into [my.Job, a, b], so args becomes
        // [a, b]. With no arguments, args is empty.
        String[] params = param.trim().split( "\\s+" );
        String[] args = Arrays.copyOfRange( params, 1, params.length );

        Class<?> clazz = DynamicClassManager.getInstance().loadClass( params[0] );
        logger.info( "Run dynamic class " + clazz.getName() );

        try
        {
            Method executeMethod;
            try
            {
                executeMethod = clazz.getMethod( "execute", Setup.class, ConnectionSet.class );
            }
            catch( NoSuchMethodException e )
            {
                Method mainMethod;
                try
                {
                    mainMethod = clazz.getMethod( "main", String[].class );
                }
                catch( NoSuchMethodException ex )
                {
                    throw new BGException( "Для запуска нужен метод \"execute(Setup,ConnectionSet)\" или \"static main(String[])\"" );
                }
                // Wrapping args in an Object[] passes the array as main's single parameter instead
                // of spreading its elements as varargs. The null receiver means main must be
                // static.
                mainMethod.invoke( null, new Object[] { args } );
                return;
            }

            Setup setup = Setup.getSetup();
            // try-with-resources closes the set whether execute succeeds or fails, but commit is
            // reached only when execute returns normally.
            try( ConnectionSet connectionSet = ConnectionSet.newInstance( setup, false ) )
            {
                executeMethod.invoke( clazz.getConstructor().newInstance(), setup, connectionSet );
                connectionSet.commit();
            }
        }
        catch( InvocationTargetException e )
        {
            // Unwraps exceptions from execute, main or the no-argument constructor, so callers see
            // the script's own exception. A thrown Error stays wrapped in
            // InvocationTargetException.
            throw e.getTargetException() instanceof Exception ? (Exception)e.getTargetException() : e;
        }
    }
}
