/*
 * Server side of DynamicCodeService: stores, compiles, deletes, runs and packages dynamic classes,
 * and keeps custom templates. Compilation goes through ScriptSavingEvent requests to
 * EventProcessor, source files and backups through static DynamicCodeDao methods, and database
 * records through the dao and templateDao built in init. Deleting classes backs up their sources
 * and recompiles everything, then restores the backups or drops backups and database records
 * depending on whether compilation had errors. Running a class redirects System.out and System.err
 * under a shared lock and returns what was printed as RunMessage entries, while getDynJar builds a
 * jar of stored class bytes in memory.
 */
package ru.seltevo.bgbilling.kernel.dynamic.server;

import jakarta.activation.DataHandler;
import jakarta.activation.DataSource;
import jakarta.annotation.PostConstruct;
import jakarta.jws.WebService;
import jakarta.xml.ws.Holder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.dynamic.common.DynamicCodeService;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.CompilationResult;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicClass;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.GeneratorOptions;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.RunMessage;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.RunMessage.RunMessageType;
import ru.seltevo.bgbilling.kernel.dynamic.common.templates.CustomTemplate;
import ru.seltevo.bgbilling.kernel.dynamic.server.bean.CodeGenerator;
import ru.seltevo.bgbilling.kernel.dynamic.server.bean.CustomTemplateDao;
import ru.seltevo.bgbilling.kernel.dynamic.server.bean.DynamicCodeDao;
import ru.seltevo.bgbilling.kernel.dynamic.server.event.ScriptSavingEvent;
import ru.seltevo.bgbilling.kernel.event.EventProcessor;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Pair;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.common.sql.ConnectionSet;

@WebService( endpointInterface = "ru.seltevo.bgbilling.kernel.dynamic.common.DynamicCodeService" )
public class DynamicCodeServiceImpl extends AbstractService implements DynamicCodeService
{
	private final static Logger logger = LogManager.getLogger();

	private DynamicCodeDao dao;
	private CustomTemplateDao templateDao;

	/**
	 * Static lock for run: System.setOut and System.setErr change process-wide streams, so two
	 * concurrent runs would capture and restore each other's output.
	 */
	private static final Object RUN_LOCK = new Object();

	@SuppressWarnings( "resource" )
	@PostConstruct
	public void init()
	{
		// Both DAOs are built from getConnection when the container calls this PostConstruct
		// method; every method using dao or templateDao depends on that having run.
		dao = new DynamicCodeDao( getConnection() );
		templateDao = new CustomTemplateDao( getConnection() );
	}

	@Override
	public void updateSource( String className, String source ) throws BGException
	{
		// Blank names are rejected with a message; the source itself is not checked, and saving it
		// here does not trigger compilation.
		if( Utils.isBlankString( className ) )
			throw new BGMessageException( "Пу\u0063тое имя класса!" );

		DynamicCodeDao.updateClassSource( className, source );
	}

	@Override
	public CompilationResult recompileAll() throws BGException {
		// Collects every class name known to the database and requests compilation of all of them,
		// passing true, whereas compile passes false for a single class.
		List<String> classNames = dao.getDynamicClasses().stream()
				.map( f -> f.getClassName() )
				.collect( Collectors.toList() );

		return EventProcessor.getInstance().request( new ScriptSavingEvent( classNames, true ) ).getCompilationResult();
	}

	@Override
	public String getSource( final String className ) throws BGException
	{
		File file = DynamicCodeDao.getClassFile( className );
		// A directory at the class path counts as not found; read errors are wrapped in
		// BGException, while a missing file gives a message naming the class.
		if( file.exists() && file.isFile() )
		{
			try
			{
				return Files.readString( file.toPath() );
			}
			catch( Exception ex )
			{
				throw new BGException( ex );
			}
		}

		throw new BGMessageException( "Класс \"" + className + "\" не найден" );
	}

	@Override
	public List<DynamicClass> getDynamicClasses() throws BGException
	{
		DynamicClassManager classManager = DynamicClassManager.getInstance();

		List<DynamicClass> result = dao.getDynamicClasses();

		for( DynamicClass dynamicClass : result )
		{
			try
			{
				// Loading is needed only to copy annotations onto the bean; a BGException is
				// ignored and other throwables are logged, and either way the class stays in the
				// result without annotations.
				Class<?> clazz = classManager.loadClass( dynamicClass.getClassName() );
				dynamicClass.setAnnotations( clazz );
			}
			catch( BGException e )
			{ }
			catch( Throwable t )
			{
				logger.error( "error get dynamic class (" + dynamicClass.getClassName() + ")", t );
			}
		}

		return result;
	}

	@Override
	public List<String> getClassNamesByInterface( String ifaceName ) throws BGException
	{
		return dao.getActualClassesByInterface( ifaceName );
	}

	@Override
	public List<DynamicClass> getDynamicClassesByInterface( String ifaceName ) throws BGException, BGMessageException
	{
		DynamicClassManager classManager = DynamicClassManager.getInstance();

		List<DynamicClass> result = new ArrayList<DynamicClass>();

		List<String> classNames = dao.getActualClassesByInterface( ifaceName );

		for( String className : classNames )
		{
			// Unlike getDynamicClasses, a load failure here propagates and aborts the whole list.
			Class<?> clazz = classManager.loadClass( className );

			// Abstract classes are left out, so the result holds only concrete implementations.
			if( Modifier.isAbstract( clazz.getModifiers() ) )
			{
				continue;
			}

			DynamicClass dynamicClass = new DynamicClass();
			dynamicClass.setClassName( className );

			dynamicClass.setAnnotations( clazz );

			result.add( dynamicClass );
		}

		return result;
	}

	@Override
	public CompilationResult compile( String className ) throws BGException
	{
		ScriptSavingEvent event =
				EventProcessor.getInstance().request( new ScriptSavingEvent( Collections.singletonList( className ), false ) );

		return event.getCompilationResult();
	}

	@Override
	public CompilationResult deleteClasses( String... classNames ) throws BGException
	{
		for( String className : classNames )
		{
			// Each named class's source is backed up and deleted before recompiling, so the
			// recompile runs without those sources.
			DynamicCodeDao.backupAndDelete( className );
		}

		CompilationResult result = recompileAll();

		// Any compile error, even one in an unrelated class, restores every named class; database
		// records are removed only when the recompile is clean.
		if( result.getErrors().size() > 0 )
		{
			//восстанавливаем все потенциально удаленные классы
			for( String className : classNames )
			{
				DynamicCodeDao.restoreSourcesFromBackup( className );
			}
		}
		else
		{
			//удаляем бэкапы и классы из хранилища
			for( String className : classNames )
			{
				DynamicCodeDao.deleteSourcesBackup( className );
				dao.deleteClassFromDb( className );
			}
		}

		return result;
	}

    @Override
    public CompilationResult deleteFiles( String... classNames ) throws BGException
    {
        for( String className : classNames )
        {
            // Same backup and delete as deleteClasses, but with no recompile, restore or database
            // change, and an empty result.
            DynamicCodeDao.backupAndDelete( className );
        }

        return new CompilationResult();
    }

	@Override
	public String generateCode( GeneratorOptions options ) throws BGException
	{
		return new CodeGenerator( options ).generateCode();
	}

	@Override
	public boolean isClassExists( String className ) throws BGException
	{
		// Only the source file's existence decides the answer; the database is not consulted.
		return DynamicCodeDao.getClassFile( className ).exists();
	}

	@Override
	public List<RunMessage> run( String className, String[] parameters ) throws BGException
	{
		List<RunMessage> result = new ArrayList<RunMessage>();

		// Null parameters become an empty array, so main receives a non-null String[].
		if( parameters == null )
		{
			parameters = new String[] {};
		}

		synchronized( RUN_LOCK )
		{
		// вывод дублируется в исходный поток и собирается в сообщения для клиента
		final PrintStream originalOut = System.out;
		// Each byte goes to both the original stream and a buffer, and flush turns the buffered
		// bytes into one OUT message and empties the buffer. Because autoflush is on, println and
		// newlines trigger flush, so printed lines tend to become separate messages.
		PrintStream filterOut = new PrintStream( new OutputStream()
		{
			private final ByteArrayOutputStream bos = new ByteArrayOutputStream();

			@Override
			public void write( int b )
			{
				// Synchronizing on the stream object makes the original output and the buffer
				// receive bytes in the same order when several threads print.
				synchronized( this )
				{
					originalOut.write( b );
					bos.write( b );
				}
			}

			@Override
			public void flush() throws IOException
			{
				originalOut.flush();

				if( bos.size() > 0 )
				{
					result.add( new RunMessage( bos.toString(), RunMessageType.OUT ) );
					bos.reset();
				}
			}
		}, true );

		final PrintStream originalErr = System.err;
		// Same capture for standard error, producing ERR messages.
		PrintStream filterErr = new PrintStream( new OutputStream()
		{
			private final ByteArrayOutputStream bos = new ByteArrayOutputStream();

			@Override
			public void write( int b )
			{
				synchronized( this )
				{
					originalErr.write( b );
					bos.write( b );
				}
			}

			@Override
			public void flush() throws IOException
			{
				originalErr.flush();

				if( bos.size() > 0 )
				{
					result.add( new RunMessage( bos.toString(), RunMessageType.ERR ) );
					bos.reset();
				}
			}
		}, true );

		Method mainMethod;

		try
		{
			// From here until finally, anything printed through System.out or System.err anywhere
			// in the JVM is captured into result.
			System.setOut( filterOut );
			System.setErr( filterErr );

			Class<?> clazz = DynamicClassManager.getInstance().loadClass( className );
			result.add( new RunMessage( "load class " + clazz.getCanonicalName() + "\n", RunMessageType.INFO ) );

			try
			{
				// execute(Setup, ConnectionSet) is preferred, and static main(String[]) is tried
				// only if it is missing; the execute path also requires a public no-argument
				// constructor.
				Method executeMethod = clazz.getMethod( "execute", Setup.class, ConnectionSet.class );
				result.add( new RunMessage( "get method " + executeMethod.toString() + "\n", RunMessageType.INFO ) );
				Object instance = clazz.getConstructor().newInstance();
				result.add( new RunMessage( "new instance " + instance.toString() + "\n", RunMessageType.INFO ) );

				try
				{
					// Optional hooks: a class that declares setOutputStream or setErrorStream
					// receives the capturing streams directly, and if either is absent or throws,
					// that is ignored.
					clazz.getMethod( "setOutputStream", new Class[] { PrintStream.class } ).invoke( instance, filterOut );
				}
				catch( Exception e )
				{
				}

				try
				{
					clazz.getMethod( "setErrorStream", new Class[] { PrintStream.class } ).invoke( instance, filterErr );
				}
				catch( Exception e )
				{
				}

				// Runs with this service's Setup and ConnectionSet; exceptions thrown inside
				// arrive wrapped in InvocationTargetException.
				executeMethod.invoke( instance, getSetup(), getConnectionSet() );
			}
			catch( NoSuchMethodException e )
			{
				try
				{
					mainMethod = clazz.getMethod( "main", new Class[] { String[].class } );
					result.add( new RunMessage( "get method " + mainMethod.toString() + "\n", RunMessageType.INFO ) );
					// The parameters are wrapped in an Object array so the String[] is passed as
					// the single argument instead of being spread as varargs.
					mainMethod.invoke( null, new Object[] { parameters } );
				}
				catch( NoSuchMethodException ex )
				{
					result.add( new RunMessage( "need a method \"execute(Setup,ConnectionSet)\" or \"static main(String[])\" to run\n", RunMessageType.ERR ) );
				}
			}
		}
		catch( InvocationTargetException ex )
		{
			// Prints the exception thrown by the executed code, not the reflection wrapper;
			// System.err is still redirected at this point, so the trace reaches the client as ERR
			// messages.
			ex.getTargetException().printStackTrace();
		}
		catch( Exception ex )
		{
			ex.printStackTrace();
		}
		finally
		{
			// Flushing before restoring moves any output without a trailing newline into result,
			// and the original streams are put back even on failure.
			filterOut.flush();
			filterErr.flush();
			System.setOut( originalOut );
			System.setErr( originalErr );
		}
		}
		return result;
	}

	@Override
	public void getDynJar(boolean common, Holder<DataHandler> data) throws BGException
	{

		DynamicCodeDao dynamicCodeDao = new DynamicCodeDao( getConnection() );
		try
		{
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			JarOutputStream jarOutputStream = new JarOutputStream( baos );

			// The jar is assembled in memory: a META-INF directory entry and a minimal manifest
			// come first, then one entry per stored class.
			JarEntry entry = new JarEntry( "META-INF/" );
			jarOutputStream.putNextEntry( entry );
			jarOutputStream.closeEntry();

			entry = new JarEntry( "META-INF/MANIFEST.MF" );
			jarOutputStream.putNextEntry( entry );
			jarOutputStream.write( "Manifest-Version: 1.0\nImplementation-Title: BGBilling Dyn\n".getBytes( "UTF-8" ) );
			jarOutputStream.closeEntry();

			for( Pair<String, byte[]> dynamicClass : dynamicCodeDao.getClassData() )
			{
				// With common set, concrete classes annotated with WebService are left out while
				// annotated interfaces stay; every class is loaded on this path, so a load error
				// propagates out.
				if (common)
				{
					Class<?> clazz = DynamicClassManager.getInstance().loadClass( dynamicClass.getFirst() );
					if ( clazz.isAnnotationPresent( WebService.class ) && ! clazz.isInterface() )
					{
						continue;
					}
				}

				byte[] classData = dynamicClass.getSecond();

				// Classes without stored bytecode are skipped rather than written as empty
				// entries.
				if( classData == null )
				{
					continue;
				}

				// Entry name is the class name with dots turned into slashes, e.g. a.b.Foo becomes
				// a/b/Foo.class.
				entry = new JarEntry( dynamicClass.getFirst().replaceAll( "\\.", "/" ) + ".class" );
				jarOutputStream.putNextEntry( entry );
				jarOutputStream.write( classData );
				jarOutputStream.closeEntry();
			}

			jarOutputStream.close();
			jarOutputStream = null;

			final byte[] result = baos.toByteArray();
			baos = null;

			// The finished bytes are served as bgbilling-dyn.jar, and each getInputStream call
			// returns a fresh stream over the same array.
			data.value = new DataHandler( new DataSource()
			{
				@Override
				public OutputStream getOutputStream() throws IOException
				{
					return null;
				}

				@Override
				public String getName()
				{
					return "bgbilling-dyn.jar";
				}

				@Override
				public InputStream getInputStream() throws IOException
				{
					return new ByteArrayInputStream( result );
				}

				@Override
				public String getContentType()
				{
					return "application/java-archive";
				}
			} );
		}
		catch( IOException ex )
		{
			throw new BGException( ex );
		}
	}

	@Override
	public void updateTemplate(CustomTemplate customTemplate) throws BGException
	{
		// The template's user id is overwritten with this service's userId, whatever value the
		// client sent.
		customTemplate.setUserId( userId );

		templateDao.update( customTemplate );
	}

	@Override
	public CustomTemplate getTemplateById(int id) throws BGException
	{
		return templateDao.get( id );
	}

	@Override
	public SearchResult<CustomTemplate> getTemplateList(Page page) throws BGException
	{
		SearchResult<CustomTemplate> searchResult = new SearchResult<CustomTemplate>();

		// The requested page goes into the result, and templateDao.getList fills the result in
		// place; the client takes the list and the page with its record count from this object.
		searchResult.setPage( page );
		searchResult.setList( new ArrayList<CustomTemplate>() );

		templateDao.getList( searchResult );

		return searchResult;
	}

	@Override
	public void deleteTepmlate( int id ) throws BGException
	{
		templateDao.delete( id );
	}
}
