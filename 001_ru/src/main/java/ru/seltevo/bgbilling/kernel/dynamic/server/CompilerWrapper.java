/*
 * Compiles dynamic-class sources in-process with the JDK's javax.tools compiler, returning a
 * CompilationResult plus the produced class files. Each compile call creates a fresh temporary
 * class directory under tmpDir and stores it in the classDir field. On success the returned units
 * point at files inside that directory, so callers must read them before calling deleteClassDir,
 * which removes the directory of the latest compile. Because classDir is one shared field,
 * overlapping compile calls on one instance overwrite it, and only the last directory can be
 * deleted.
 */
package ru.seltevo.bgbilling.kernel.dynamic.server;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.tools.Diagnostic;
import javax.tools.DiagnosticCollector;
import javax.tools.JavaCompiler;
import javax.tools.JavaFileObject;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.CompilationMessage;
import ru.seltevo.bgbilling.kernel.dynamic.common.bean.CompilationResult;
import ru.seltevo.common.model.Pair;

/**
 * Компиляция исходных кодов динамических классов компилятором JDK. Классы пишутся во временный
 * каталог, classpath - classpath сервера, исходные коды зависимостей ищутся в srcDir.
 */
public class CompilerWrapper
{
    private static final Logger logger = LogManager.getLogger();

    private final File srcDir;
    private final File tmpDir;
    /**
     * Set by every compile call and reset to null only when deleteClassDir removes the whole tree.
     */
    private File classDir;

    public CompilerWrapper( File srcDir, File tmpDir )
    {
        this.srcDir = srcDir;
        this.tmpDir = tmpDir;
    }

    /**
     * Компилирует файлы; при ошибках компиляции бросает {@link CompilationFailedException}.
     */
    public Pair<CompilationResult, List<CompiledUnit>> compile( List<File> srcFiles )
        throws BGException
    {
        // getSystemJavaCompiler returns null on a runtime without the compiler module, so this
        // fails early with a readable message instead of a NullPointerException.
        JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
        if( compiler == null )
        {
            throw new BGException( "Компилятор Java недоступен: сервер запущен не в JDK" );
        }

        CompilationResult result = new CompilationResult();
        DiagnosticCollector<JavaFileObject> diagnostics = new DiagnosticCollector<>();
        // Try-with-resources closes the file manager. Sources are read as UTF-8 whatever the
        // platform default, and the file manager and the task report into the same collector.
        try( StandardJavaFileManager fileManager = compiler.getStandardFileManager( diagnostics, null, StandardCharsets.UTF_8 ) )
        {
            // A new, uniquely named directory per call keeps the output of separate compilations
            // apart.
            classDir = Files.createTempDirectory( tmpDir.toPath(), "dynamic" ).toFile();

            // -sourcepath lets javac also compile other dynamic classes the given files refer to,
            // straight from srcDir. -proc:none turns off annotation processing, and -g keeps full
            // debug information, including line numbers.
            List<String> options = List.of( "-d", classDir.getPath(), "-classpath", System.getProperty( "java.class.path" ),
                                            "-sourcepath", srcDir.getPath(), "-proc:none", "-g" );
            // The boolean result of call() is ignored; success is decided below purely from ERROR
            // diagnostics.
            compiler.getTask( null, fileManager, diagnostics, options, null, fileManager.getJavaFileObjectsFromFiles( srcFiles ) ).call();

            for( Diagnostic<? extends JavaFileObject> d : diagnostics.getDiagnostics() )
            {
                // getMessage(null) formats the text in the default locale. Every kind except ERROR
                // (WARNING, MANDATORY_WARNING, NOTE, OTHER) is filed as a warning.
                CompilationMessage message = new CompilationMessage( d.getMessage( null ), getClassName( d.getSource() ),
                                                                     d.getLineNumber(), d.getColumnNumber() );
                (d.getKind() == Diagnostic.Kind.ERROR ? result.getErrors() : result.getWarnings()).add( message );
            }

            // Any error throws away the whole output directory. The messages then reach the caller
            // only through getCompilationResult on the exception, never as a returned pair.
            if( result.getErrors().size() > 0 )
            {
                deleteClassDir();
                throw new CompilationFailedException( result );
            }

            List<CompiledUnit> units = new ArrayList<>();
            Path root = classDir.toPath();
            try( Stream<Path> files = Files.walk( root ) )
            {
                // Every class file under classDir is listed, including nested and anonymous
                // classes and classes javac built from sourcepath dependencies, not only those
                // from srcFiles.
                for( Path file : files.filter( f -> f.toString().endsWith( ".class" ) ).collect( Collectors.toList() ) )
                {
                    String name = root.relativize( file ).toString();
                    // Example: the relative path ru/x/Foo$Bar.class gives className ru.x.Foo$Bar
                    // and outerName ru.x.Foo. srcFile is then srcDir/ru/x/Foo.java, so nested
                    // classes map to the source file of their top-level class.
                    String className = name.substring( 0, name.length() - ".class".length() ).replace( File.separatorChar, '.' );
                    String outerName = className.contains( "$" ) ? className.substring( 0, className.indexOf( '$' ) ) : className;
                    units.add( new CompiledUnit( className, file.toFile(), new File( srcDir, outerName.replace( '.', File.separatorChar ) + ".java" ) ) );
                }
            }

            return new Pair<>( result, units );
        }
        catch( IOException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Имя класса по файлу исходного кода из srcDir.
     */
    private String getClassName( JavaFileObject source )
    {
        if( source == null )
        {
            return null;
        }
        // Path.of(URI) needs a file: URI, which the standard file manager supplies for files on
        // disk.
        Path path = Path.of( source.toUri() );
        Path src = srcDir.toPath().toAbsolutePath().normalize();
        // A source inside srcDir yields a package-qualified name, e.g. srcDir/a/b/C.java gives
        // a.b.C. A file outside srcDir yields only its simple name, here C.
        String name = path.startsWith( src ) ? src.relativize( path ).toString() : path.getFileName().toString();
        return name.replaceAll( "\\.java$", "" ).replace( File.separatorChar, '.' );
    }

    /**
     * Удаляет каталог классов последней компиляции.
     */
    public void deleteClassDir()
    {
        if( classDir == null )
        {
            return;
        }
        try( Stream<Path> files = Files.walk( classDir.toPath() ) )
        {
            // Reverse order puts every child path before its parent directory, so each directory
            // is already empty when Files.delete reaches it.
            for( Path file : files.sorted( Comparator.reverseOrder() ).collect( Collectors.toList() ) )
            {
                Files.delete( file );
            }
            // If any delete fails, classDir stays set and a later call can walk the remaining
            // files again; the failure itself is only logged.
            classDir = null;
        }
        catch( IOException e )
        {
            logger.error( e.getMessage(), e );
        }
    }

    /**
     * Откомпилированный класс: имя, файл класса и файл исходного кода.
     */
    public static class CompiledUnit
    {
        /**
         * srcFile is built from the top-level class name and is not checked to exist.
         */
        public final String className;
        public final File classFile;
        public final File srcFile;

        public CompiledUnit( String className, File classFile, File srcFile )
        {
            this.className = className;
            this.classFile = classFile;
            this.srcFile = srcFile;
        }
    }

    /**
     * Компиляция завершилась с ошибками.
     */
    public static class CompilationFailedException
        extends BGException
    {
        /**
         * The exception message gives only the error count; the full messages, and any warnings,
         * are kept in this result.
         */
        private final CompilationResult compilationResult;

        public CompilationFailedException( CompilationResult compilationResult )
        {
            super( "Ошибки компиляции: " + compilationResult.getErrors().size() );
            this.compilationResult = compilationResult;
        }

        public CompilationResult getCompilationResult()
        {
            return compilationResult;
        }
    }
}
