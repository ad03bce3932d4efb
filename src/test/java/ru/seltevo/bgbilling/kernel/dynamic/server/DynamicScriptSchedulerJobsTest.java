/*
 * Tests dynamic classes, script libraries and scheduler tasks through the client's service ports
 * against the test server. start logs the client in, takes the DynamicCodeService port, and
 * compiles dyn2test.Touch, which writes its first argument into the file named by its second. The
 * dynClassRun command in a separate JVM and a scheduler task both run Touch against the shared
 * mark file, so the file's content shows which run wrote it. save stores a class's source and then
 * compiles it. cleanUp deletes the rows named with the dyn2test prefix.
 */
package ru.seltevo.bgbilling.kernel.dynamic.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.dynamic.common.DynamicCodeService;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.CompilationResult;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.GeneratorOptions;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.RunMessage;
import ru.seltevo.bgbilling.kernel.script.common.bean.Revision;
import ru.seltevo.bgbilling.kernel.script.common.bean.ScriptBackup;
import ru.seltevo.bgbilling.kernel.script.common.service.ScriptService;
import ru.seltevo.bgbilling.kernel.task.common.bean.LightweightTaskData;
import ru.seltevo.bgbilling.kernel.task.common.bean.SchedulerTaskLog;
import ru.seltevo.bgbilling.kernel.task.common.service.SchedulerService;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.xml.JAXBUtils;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.server.Server;
import seltevo.billing.server.TestServer;

/**
 * Dynamic code, script libraries and the scheduler through the client's calls to the test server.
 */
public class DynamicScriptSchedulerJobsTest
{
    /**
     * Port opened in start after the login; every dynamic-code test uses it.
     */
    static DynamicCodeService dynamic;
    /**
     * Absolute path of the file Touch writes, shared by the command test and the scheduler test.
     */
    static Path mark;

    @BeforeAll
    static void start()
        throws Exception
    {
        TransferManager.login( TestServer.url().replace( "/bgbilling", "" ), "admin", "admin" );
        // The port can only be taken after the TransferManager login above.
        dynamic = new ClientContext( "kernel.dynamic", 0, 0, null ).getPort( DynamicCodeService.class );
        // The path is made absolute because the command test starts its JVM in another working
        // directory and must write the same file.
        mark = Files.createDirectories( Path.of( "target" ) ).toAbsolutePath().resolve( "dyn2test.mark" );
        // main writes its first argument to the file named by the second
        assertEquals( List.of(), save( "dyn2test.Touch", "package dyn2test;\npublic class Touch\n{\n"
            + "    public static void main( String[] a ) throws Exception\n"
            + "    {\n        java.nio.file.Files.writeString( java.nio.file.Path.of( a[1] ), a[0] );\n    }\n}\n" ).getErrors() );
    }

    @AfterAll
    static void cleanUp()
        throws Exception
    {
        TestServer.insert( "DELETE FROM dynamic_class WHERE class_name LIKE 'dyn2test.%'" );
        TestServer.insert( "DELETE FROM dynamic_class_interface WHERE class_name LIKE 'dyn2test.%'" );
        TestServer.insert( "DELETE FROM scheduled_task_log WHERE task_title LIKE 'dyn2test%'" );
        TestServer.insert( "DELETE FROM scheduled_task WHERE title LIKE 'dyn2test%'" );
        TestServer.insert( "DELETE FROM script_library WHERE name='dyn2test'" );
    }

    /**
     * Compile works on the stored source, so updateSource must come first; an empty error list
     * means the class compiled.
     */
    static CompilationResult save( String className, String source )
        throws Exception
    {
        dynamic.updateSource( className, source );
        return dynamic.compile( className );
    }

    @Test
    void newClassFromGeneratorCompilesAndRuns()
        throws Exception
    {
        GeneratorOptions options = new GeneratorOptions();
        options.setFullClassName( "dyn2test.Job" );
        // The generator is asked for a class implementing Callable, which must compile as
        // generated.
        options.setInterfaceNames( Set.of( "java.util.concurrent.Callable" ) );
        String source = dynamic.generateCode( options );
        assertEquals( List.of(), save( "dyn2test.Job", source ).getErrors() );

        // The replacement anchors on the generated "{" followed by the first @Override, so it
        // depends on the generator's layout; main prints the argument count.
        source = source.replace( "{\n    @Override", "{\n    public static void main( String[] a ) { System.out.println( \"привет \" + a.length ); }\n\n    @Override" );
        assertEquals( List.of(), save( "dyn2test.Job", source ).getErrors() );
        // With one argument "x", main prints "привет 1".
        List<RunMessage> output = dynamic.run( "dyn2test.Job", new String[] { "x" } );
        // println adds the trailing newline, and only OUT messages are checked.
        assertTrue( output.stream().anyMatch( m -> m.getMessageType() == RunMessage.RunMessageType.OUT && m.getMessage().equals( "привет 1\n" ) ),
            output.toString() );
    }

    @Test
    void compileErrorsKeepADeletedClassThatOthersUse()
        throws Exception
    {
        assertEquals( List.of(), save( "dyn2test.Base", "package dyn2test;\npublic class Base {}\n" ).getErrors() );
        assertEquals( List.of(), save( "dyn2test.User", "package dyn2test;\npublic class User extends Base {}\n" ).getErrors() );

        // Deleting Base alone fails because User extends it; the error points at User's source,
        // and Base stays.
        CompilationResult result = dynamic.deleteClasses( "dyn2test.Base" );
        assertEquals( "dyn2test.User", result.getErrors().get( 0 ).getSource() );
        assertTrue( dynamic.isClassExists( "dyn2test.Base" ) );

        // Deleting both in one call succeeds, and Base is gone.
        assertEquals( List.of(), dynamic.deleteClasses( "dyn2test.User", "dyn2test.Base" ).getErrors() );
        assertFalse( dynamic.isClassExists( "dyn2test.Base" ) );
    }

    /**
     * A dynamic class run on the server puts a contract into group 3 through ScriptUtils and reads
     * the groups back through ConvertUtil.
     */
    @Test
    void scriptUtilsAndConvertUtilFromADynamicClass()
        throws Exception
    {
        // insert returns the generated contract id, which is built into the dynamic source below.
        int cid = TestServer.insert( "INSERT INTO contract SET title='dyn2test contract', date1='2026-01-01'" );
        try
        {
            // Group 3 is read back with mask 8, that is 1 << 3, and with no other group set the gr
            // column must hold exactly 8.
            assertEquals( List.of(), save( "dyn2test.Groups", "package dyn2test;\n"
                + "import ru.seltevo.bgbilling.server.util.*;\nimport ru.seltevo.bgbilling.kernel.convert.ConvertUtil;\n"
                + "public class Groups\n{\n    public void execute( Setup setup, ru.seltevo.common.sql.ConnectionSet cs ) throws Exception\n    {\n"
                + "        try( ScriptUtils su = new ScriptUtils( setup, cs.getConnection() ) ) { su.addContractGroup( " + cid + ", 3 ); }\n"
                + "        try( ConvertUtil cu = new ConvertUtil( setup, cs.getConnection() ) )\n"
                + "        { System.out.println( \"in group: \" + cu.getContracts( 8L ).stream().anyMatch( c -> c.getId() == " + cid + " ) ); }\n"
                + "    }\n}\n" ).getErrors() );
            List<RunMessage> output = dynamic.run( "dyn2test.Groups", new String[0] );
            assertTrue( output.stream().anyMatch( m -> m.getMessage().equals( "in group: true\n" ) ), output.toString() );
            assertEquals( List.of( "8" ), TestServer.titles( "SELECT id, gr FROM contract WHERE id=" + cid ) );
        }
        finally
        {
            // The contract is removed even when an assertion fails.
            TestServer.insert( "DELETE FROM contract WHERE id=" + cid );
        }
    }

    @Test
    void dynClassRunCommandRunsAClass()
        throws Exception
    {
        // Creates target/dyn2test-command/data and keeps its parent as the command's home.
        Path home = Files.createDirectories( Path.of( "target", "dyn2test-command", "data" ) ).getParent();
        // Points the command at the test server's admin port through data/data.properties under
        // home.
        Files.writeString( home.resolve( "data/data.properties" ), "port.admin=" + TestServer.ADMIN_PORT + "\n" );
        // Runs Server's main in a new JVM on the same classpath with home as its working
        // directory; Touch receives "command" and the mark path.
        Process process = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java", "-cp", System.getProperty( "java.class.path" ),
            Server.class.getName(), "dynClassRun", "dyn2test.Touch", "command", mark.toString() ).directory( home.toFile() ).redirectErrorStream( true ).start();
        // The output is read to its end before waitFor, so a full pipe cannot hold the process.
        String output = new String( process.getInputStream().readAllBytes(), "UTF-8" );
        assertTrue( process.waitFor( 30, TimeUnit.SECONDS ) );
        assertTrue( output.contains( "Ok" ), output );
        assertEquals( "command", Files.readString( mark ) );
    }

    @Test
    void scriptLibrarySavedAfterValidationWithBackups()
        throws Exception
    {
        ClientContext context = new ClientContext( "script", 0, 0, null );
        Request request = context.newRequest( "ScriptLibraryUpdate" );
        request.setAttribute( "id", "-1" );
        request.setAttribute( "name", "dyn2test" );
        request.setAttribute( "script", "int f( int a ) { return a * 2; }\nprint( f( 2 ) ;\n" );
        request.setAttribute( "validate", "1" );
        assertEquals( "2", context.getDocument( request ).getDocumentElement().getAttribute( "validationErrorEndLine" ) );

        // Without validate, the same faulty script is saved, and the reply holds the new revision
        // under /data/revision.
        request.setAttribute( "validate", null );
        Document doc = context.getDocument( request );
        Revision revision = JAXBUtils.unmarshal( doc, "/data/revision", Revision.class );
        ScriptService service = context.getPort( ScriptService.class );
        // split with limit 2 keeps everything after the first stored line, which must equal the
        // second line sent.
        assertEquals( "print( f( 2 ) ;\n", service.getLibrary( revision.getId() ).getScript().split( "\n", 2 )[1] );

        ScriptBackup backup = new ScriptBackup();
        backup.setScriptId( revision.getId() );
        // Type 2 is the type that listBackup is queried with below.
        backup.setType( 2 );
        backup.setScript( "копия" );
        service.backup( backup );
        assertEquals( "копия", service.getBackup( service.listBackup( revision.getId(), 2 ).get( 0 ).getId() ).getScript() );

        service.deleteLibrary( revision.getId() );
        // Deleting the library also removes its backups.
        assertEquals( List.of(), service.listBackup( revision.getId(), 2 ) );
    }

    @Test
    void schedulerTaskRunsNowAndIsLogged()
        throws Exception
    {
        SchedulerService service = new ClientContext( "kernel", 0, 0, null ).getPort( SchedulerService.class );
        // Id 0 marks a new task; updateTask returns the id the server assigns.
        LightweightTaskData task = new LightweightTaskData( 0, "dyn2test task" );
        task.setClassName( "dyn2test.Touch" );
        // Touch takes "task" as the text and the mark path as the file.
        task.setParams( "task " + mark );
        task.setId( service.updateTask( task ) );
        assertTrue( service.getSchedulerTasks( null ).stream().anyMatch( t -> t.getId() == task.getId() ) );

        // Removes any earlier mark, so only this run can satisfy the wait below.
        Files.deleteIfExists( mark );
        service.immediateRun( task );
        List<SchedulerTaskLog> log = List.of();
        // Polls today's task log every 200 ms for up to 20 seconds until the run's row appears.
        for( long end = System.currentTimeMillis() + 20000; log.isEmpty() && System.currentTimeMillis() < end; Thread.sleep( 200 ) )
        {
            log = service.getTaskLog( task.getId(), new Period( new Date(), new Date() ), new Page( 1, 10 ) ).getList();
        }
        assertEquals( 1, log.size() );
        // Waits up to 10 more seconds for the mark file itself.
        for( long end = System.currentTimeMillis() + 10000; !Files.exists( mark ) && System.currentTimeMillis() < end; Thread.sleep( 200 ) )
        {
            // the log row is written when the run starts; the class writes the mark as it runs
        }
        assertEquals( "task", Files.readString( mark ) );

        service.deleteTask( task.getId() );
        assertFalse( service.getSchedulerTasks( null ).stream().anyMatch( t -> t.getId() == task.getId() ) );
    }
}
