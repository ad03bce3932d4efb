/*
 * Builds and parses DOM documents and runs XPath queries over them. Every parse goes through
 * newBuilder, which makes a fresh factory with external entities and external DTD loading turned
 * off. A parse failure either comes back as null with an error log or as IllegalArgumentException,
 * depending on ErrorShowType. All select methods go through evaluate, which returns null for a
 * null context, so they yield null, an empty list or the default value instead of failing. getNode
 * and getElement search by tag name rather than by XPath.
 */
package ru.seltevo.common;

import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * Разбор XML и выборки XPath.
 */
public class XMLUtils
{
    private static final Logger logger = LogManager.getLogger();

    /**
     * Как поступать с ошибкой разбора: вернуть null или бросить исключение.
     */
    public enum ErrorShowType
    {
        NONE, EXCEPTION
    }

    public static Document newDocument()
    {
        try
        {
            return newBuilder().newDocument();
        }
        catch( Exception e )
        {
            // Builder setup errors surface here as an unchecked exception, including a parser that
            // rejects one of the features set in newBuilder.
            throw new IllegalStateException( e );
        }
    }

    public static Document parseDocument( InputSource source )
    {
        return parseDocument( source, ErrorShowType.NONE );
    }

    public static Document parseDocument( InputSource source, ErrorShowType errorShowType )
    {
        try
        {
            return newBuilder().parse( source );
        }
        catch( Exception e )
        {
            // Every exception is caught here, so I/O errors and builder configuration failures are
            // handled the same way as malformed XML.
            if( errorShowType == ErrorShowType.EXCEPTION )
            {
                throw new IllegalArgumentException( "XML parse error: " + e.getMessage(), e );
            }
            logger.error( e.getMessage(), e );
            return null;
        }
    }

    /**
     * Each call makes a new factory and builder, so no parser state is shared between calls.
     */
    private static DocumentBuilder newBuilder()
        throws Exception
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware( false );
        // These three features stop the parser from expanding external general and parameter
        // entities and from fetching an external DTD named in a DOCTYPE.
        factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
        factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
        factory.setFeature( "http://apache.org/xml/features/nonvalidating/load-external-dtd", false );
        return factory.newDocumentBuilder();
    }

    private static Object evaluate( Object node, String expression, javax.xml.namespace.QName type )
    {
        // A null context is not an error: each select method passes it through and gets null back.
        if( node == null )
        {
            return null;
        }
        try
        {
            // A fresh XPath object is made per call, so concurrent callers never share one.
            XPath xpath = XPathFactory.newInstance().newXPath();
            return xpath.evaluate( expression, node, type );
        }
        catch( XPathExpressionException e )
        {
            // Both syntax errors and evaluation failures end here, and the message starts with the
            // offending expression.
            throw new IllegalArgumentException( expression + ": " + e.getMessage(), e );
        }
    }

    public static Node selectNode( Object node, String expression )
    {
        // Returns the first matching node in document order, which may be an attribute or text
        // node as well as an element.
        return (Node)evaluate( node, expression, XPathConstants.NODE );
    }

    public static Element selectElement( Object node, String expression )
    {
        Node result = selectNode( node, expression );
        // A match that is not an element, such as "@id" selecting an attribute, gives null just as
        // no match does.
        return result instanceof Element ? (Element)result : null;
    }

    public static List<Element> selectElements( Object node, String expression )
    {
        NodeList list = (NodeList)evaluate( node, expression, XPathConstants.NODESET );
        // The list is null only for a null context; the text or attribute nodes in the set are
        // dropped by elements.
        return list != null ? elements( list ) : new ArrayList<>();
    }

    public static String selectText( Object node, String expression )
    {
        return selectText( node, expression, null );
    }

    /**
     * Текст выборки или defaultValue, если выборка пуста.
     */
    public static String selectText( Object node, String expression, String defaultValue )
    {
        Node result = selectNode( node, expression );
        // For an attribute, getTextContent is its value; for an element, it is the joined text of
        // all descendants. An element that is present but empty gives "" rather than defaultValue.
        return result != null ? result.getTextContent() : defaultValue;
    }

    /**
     * The first element with the tag name anywhere in the document, or null.
     */
    public static Node getNode( Document doc, String tagName )
    {
        // item(0) of an empty list is null, so a missing tag gives null; a null doc throws
        // NullPointerException.
        return doc.getElementsByTagName( tagName ).item( 0 );
    }

    public static List<Element> elements( NodeList list )
    {
        List<Element> result = new ArrayList<>();
        for( int i = 0; i < list.getLength(); i++ )
        {
            // Keeps the list order and skips other node types such as text and comments.
            if( list.item( i ) instanceof Element )
            {
                result.add( (Element)list.item( i ) );
            }
        }
        return result;
    }

    public static String getAttribute( Element element, String name, String defaultValue )
    {
        // hasAttribute tells missing from empty: for x="" this returns "", and only a missing
        // attribute or a null element gives defaultValue.
        return element != null && element.hasAttribute( name ) ? element.getAttribute( name ) : defaultValue;
    }

    /**
     * Атрибут элемента ("" - нет атрибута).
     */
    public static String getAttribute( Element element, String name )
    {
        // A null element throws NullPointerException here, unlike the three-argument form.
        return element.getAttribute( name );
    }


    /**
     * Документ из байтов XML; null для null или ошибки разбора.
     */
    public static Document parseDocument( byte[] bytes )
    {
        // Reading from a byte stream lets the parser take the encoding from a BOM or the XML
        // declaration.
        return bytes != null ? parseDocument( new InputSource( new java.io.ByteArrayInputStream( bytes ) ) ) : null;
    }

    /**
     * Первый элемент документа с этим именем или null.
     */
    public static Element getElement( Document doc, String tagName )
    {
        Node node = getNode( doc, tagName );
        return node instanceof Element ? (Element)node : null;
    }
}
