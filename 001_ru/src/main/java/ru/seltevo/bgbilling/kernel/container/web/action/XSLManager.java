/*
 * Singleton cache of compiled XSLT Templates for files under webroot/xsl, relative to the working
 * directory. On each lookup the file's modification time is compared with the time recorded at the
 * last compile, and the stylesheet is compiled again when they differ. Compiled Templates are
 * reused, and each transform creates a new Transformer, in line with JAXP, where Templates may be
 * shared between threads but a Transformer may not.
 */
package ru.seltevo.bgbilling.kernel.container.web.action;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

/**
 * XSL-шаблоны из каталога webroot/xsl сервера; разобранный шаблон хранится, пока файл не изменится.
 */
public class XSLManager
{
    private static final XSLManager instance = new XSLManager();

    /**
     * Compiled stylesheet per path; its partner map below holds the modification time it was
     * compiled at.
     */
    private final Map<Path, Templates> templates = new ConcurrentHashMap<>();
    private final Map<Path, Long> modified = new ConcurrentHashMap<>();

    public static XSLManager getInstance()
    {
        return instance;
    }

    private Templates getTemplates( String file )
        throws BGException
    {
        Path path = Paths.get( "webroot", "xsl", file );
        try
        {
            // Reading the modification time first also fails at once for a missing file, and that
            // error ends up in the BGException below.
            long lastModified = Files.getLastModifiedTime( path ).toMillis();
            Templates result = templates.get( path );
            // Boxed values are compared with equals because == on Long objects compares
            // identities; a path that has never been compiled has no stored time and also forces a
            // compile.
            if( result == null || !Long.valueOf( lastModified ).equals( modified.get( path ) ) )
            {
                result = TransformerFactory.newInstance().newTemplates( new StreamSource( path.toFile() ) );
                // The two puts are separate steps, so concurrent callers may both compile the same
                // file, and the later result replaces the earlier one.
                templates.put( path, result );
                modified.put( path, lastModified );
            }
            return result;
        }
        catch( Exception e )
        {
            // A missing file and a stylesheet error both surface as BGException naming the full
            // path.
            throw new BGException( "Ошибка шаблона " + path + ": " + e.getMessage(), e );
        }
    }

    /**
     * Преобразует source шаблоном file в result.
     */
    public void transform( Source source, String file, Result result )
        throws BGException
    {
        try
        {
            // A new Transformer is created on every call, so no transformer state is shared
            // between calls.
            getTemplates( file ).newTransformer().transform( source, result );
        }
        catch( TransformerException e )
        {
            throw new BGException( "Ошибка преобразования шаблоном " + file + ": " + e.getMessage(), e );
        }
    }

    /**
     * Преобразует source шаблоном file, результат добавляется в элемент node.
     */
    public void transform( Source source, String file, Element node )
        throws BGException
    {
        // A DOMResult on node adds the output to node as child content.
        transform( source, file, new DOMResult( node ) );
    }
}
