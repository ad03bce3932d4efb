/*
 * Checks dynamic code end to end against a database. setUp writes a properties file that points at
 * a fresh scripts directory, installs it as the global Setup and installs a ReadWriteClassManager
 * as the DynamicClassManager instance, so setUp must run before anything else here. Each test goes
 * through save, which stores the source and then asks EventProcessor to handle a
 * ScriptSavingEvent, returning the CompilationResult. One test then loads the class from the
 * database and runs it; the other checks how a compile error is reported. cleanUp removes the
 * stored Hello class.
 */
package ru.seltevo.bgbilling.kernel.dynamic.server;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.dynamic.common.bean.CompilationResult;
import ru.seltevo.bgbilling.kernel.dynamic.server.bean.DynamicCodeDao;
import ru.seltevo.bgbilling.kernel.dynamic.server.event.ScriptSavingEvent;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.kernel.script.server.bean.GlobalScriptInvoker;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Dynamic code on the test database: a source saved in the scripts directory is compiled through
 * ScriptSavingEvent, stored, loaded back through DynamicClassManager and run by dynClassRun.
 */
public class ReadWriteClassManagerTest
{
    /**
     * Temporary scripts directory created once for the class; its absolute path is written into
     * the properties file.
     */
    static Path scripts;

    @BeforeAll
    static void setUp()
        throws Exception
    {
        // The parent is created first because createTempDirectory needs an existing parent;
        // createDirectories does not fail when target already exists.
        scripts = Files.createTempDirectory( Files.createDirectories( Path.of( "target" ) ), "scripts" ).toAbsolutePath();
        // A backslash is an escape character in a properties file, so Windows separators in the
        // scripts path are written as forward slashes.
        Files.writeString( Path.of( "target/dyntest.properties" ), String.join( "\n",
            "db.url=jdbc:mariadb://127.0.0.1:3306/bgbilling",
            "db.user=bgbilling",
            "db.pswd=bgbilling",
            "dynamic.scripts.dir=" + scripts.toString().replace( "\\", "/" ) ) );
        // Installed globally before any test runs; cleanUp takes its pool connection from this
        // Setup.
        Setup.setSetup( new Setup( "target.dyntest" ) );
        // The tests reach the manager only through DynamicClassManager.getInstance(), so the
        // read/write manager must be installed here.
        DynamicClassManager.setInstance( new ReadWriteClassManager() );
    }

    @AfterAll
    static void cleanUp()
        throws Exception
    {
        try( Connection con = Setup.getSetup().getDBConnectionFromPool() )
        {
            // Removes the class stored by the first test, so the next run starts without it.
            new DynamicCodeDao( con ).deleteClassFromDb( "dyntest.Hello" );
        }
    }

    /**
     * Stores the source for one class name, then requests compilation of just that name and
     * returns what the event's reply reports.
     */
    static CompilationResult save( String className, String source )
        throws Exception
    {
        DynamicCodeDao.updateClassSource( className, source );
        return EventProcessor.getInstance().request( new ScriptSavingEvent( List.of( className ), false ) ).getCompilationResult();
    }

    @Test
    void savedSourceIsCompiledStoredAndRun()
        throws Exception
    {
        CompilationResult result = save( "dyntest.Hello", String.join( "\n",
            "package dyntest;",
            "import ru.seltevo.bgbilling.server.util.Setup;",
            "import ru.seltevo.common.sql.ConnectionSet;",
            "public class Hello",
            "{",
            "    public static String hello() { return \"привет\"; }",
            "    public void execute( Setup setup, ConnectionSet set ) throws Exception",
            "    {",
            "        System.setProperty( \"dyntest.run\", String.valueOf( set.getConnection().isValid( 1 ) ) );",
            "    }",
            "}" ) );
        // An empty error list means the source compiled and was stored.
        assertEquals( List.of(), result.getErrors() );

        // without the cache the class comes from the database
        DynamicClassManager.getInstance().flushLoadedClassCache();
        Class<?> clazz = DynamicClassManager.getInstance().loadClass( "dyntest.Hello" );
        // hello is static, so it is invoked with a null receiver.
        assertEquals( "привет", clazz.getMethod( "hello" ).invoke( null ) );

        // The class reports through the system property dyntest.run, which execute sets to whether
        // its connection is valid within one second; "true" proves execute ran with a working
        // connection.
        GlobalScriptInvoker.invoke( "dyntest.Hello" );
        assertEquals( "true", System.getProperty( "dyntest.run" ) );
    }

    @Test
    void compilationErrorGivesItsLine()
        throws Exception
    {
        // The String assigned to an int field sits on the third source line, so exactly one error
        // is expected there, with lines counted from 1.
        CompilationResult result = save( "dyntest.Broken", "package dyntest;\npublic class Broken\n{ int x = \"text\"; }\n" );
        assertEquals( 1, result.getErrors().size() );
        assertEquals( 3, result.getErrors().get( 0 ).getLine() );
        // The error's source is the class name, not a file path.
        assertEquals( "dyntest.Broken", result.getErrors().get( 0 ).getSource() );
    }
}
