/*
 * Renders XSL-FO into documents such as PDF with Apache FOP. One FopFactory is built lazily from
 * an inline configuration and reused. Each renderSAXResult call creates a new Fop that writes to
 * the given stream.
 */
package ru.seltevo.common;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.transform.sax.SAXResult;

import org.apache.fop.apps.FopConfParser;
import org.apache.fop.apps.FopFactory;

/**
 * Вывод XSL-FO через Apache FOP: шрифты системы (кириллица) находятся сами.
 */
public class FOUtils
{
    /**
     * Turns on font auto-detection for the PDF renderer only.
     */
    private static final String CONFIG = "<fop version=\"1.0\"><renderers><renderer mime=\"application/pdf\"><fonts><auto-detect/></fonts></renderer></renderers></fop>";

    private static FopFactory fopFactory;

    private static synchronized FopFactory getFopFactory()
        throws Exception
    {
        if( fopFactory == null )
        {
            // The working directory is the base URI for resolving relative resources referenced by
            // documents.
            fopFactory = new FopConfParser( new ByteArrayInputStream( CONFIG.getBytes( StandardCharsets.UTF_8 ) ), new File( "." ).toURI() )
                .getFopFactoryBuilder().build();
        }
        return fopFactory;
    }

    /**
     * Приёмник XSL-FO, который пишет документ типа mime (например, application/pdf) в out.
     */
    public static SAXResult renderSAXResult( OutputStream out, String mime )
        throws Exception
    {
        // The returned SAXResult is meant as the target of an XSLT transform; the document is
        // written to out as the FO events arrive.
        return new SAXResult( getFopFactory().newFop( mime, out ).getDefaultHandler() );
    }
}
