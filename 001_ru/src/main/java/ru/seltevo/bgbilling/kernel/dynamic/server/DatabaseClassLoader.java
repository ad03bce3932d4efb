/*
 * Class loader that defines dynamic classes from bytecode stored in the database, reached only
 * after the parent loader fails to find a name, as standard ClassLoader delegation works.
 * findClass borrows a pooled connection, reads the bytes for the name through DynamicCodeDao, and
 * returns the connection in finally on every path.
 */
package ru.seltevo.bgbilling.kernel.dynamic.server;

import java.sql.Connection;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.dynamic.server.bean.DynamicCodeDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Загрузчик байт-кода динамических классов из БД.
 */
public class DatabaseClassLoader
    extends ClassLoader
{
    public DatabaseClassLoader( ClassLoader parent )
    {
        super( parent );
    }

    @Override
    protected Class<?> findClass( String name )
        throws ClassNotFoundException
    {
        byte[] data;
        Connection con = Setup.getSetup().getDBConnectionFromPool();
        try
        {
            // Перекомпиляция грузит классы до фиксации своей транзакции (проверка при старте
            // сервера откатывает её), поэтому читаются и незафиксированные данные.
            con.setTransactionIsolation( Connection.TRANSACTION_READ_UNCOMMITTED );
            data = new DynamicCodeDao( con ).getClassData( name );
        }
        catch( SQLException | BGException e )
        {
            throw new ClassNotFoundException( name, e );
        }
        finally
        {
            ServerUtils.closeConnection( con );
        }

        // A missing row (null data) and a database failure both surface as ClassNotFoundException,
        // the latter with its cause attached.
        if( data == null )
        {
            throw new ClassNotFoundException( name );
        }
        // defineClass throws LinkageError, for instance when the bytes declare a different class
        // name. DynamicClassManager.loadClass catches that together with ClassNotFoundException.
        return defineClass( name, data, 0, data.length );
    }
}
