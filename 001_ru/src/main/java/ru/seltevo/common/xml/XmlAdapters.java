/*
 * JAXB adapters that carry JSONObject and DOM Document values as strings: JSON text for the first
 * and serialized XML for the second. A null passes through as null in both directions.
 */
package ru.seltevo.common.xml;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;

import ru.seltevo.common.XMLUtils;

/**
 * Преобразования для JAXB типов, которые он не передаёт сам.
 */
public class XmlAdapters
{
    /**
     * JSONObject - строкой JSON.
     */
    public static class JSONObjectAdapter
        extends XmlAdapter<String, JSONObject>
    {
        @Override
        public JSONObject unmarshal( String value )
        {
            // Malformed JSON text makes the JSONObject constructor throw.
            return value != null ? new JSONObject( value ) : null;
        }

        @Override
        public String marshal( JSONObject value )
        {
            return value != null ? value.toString() : null;
        }
    }

    /**
     * DOM-документ передаётся текстом XML.
     */
    public static class DocumentAdapter
        extends XmlAdapter<String, Document>
    {
        @Override
        public Document unmarshal( String value )
        {
            // An empty string also reads as no document, so an empty element never reaches the
            // parser.
            return value == null || value.isEmpty() ? null : XMLUtils.parseDocument( new InputSource( new StringReader( value ) ) );
        }

        @Override
        public String marshal( Document document )
            throws Exception
        {
            if( document == null )
            {
                return null;
            }
            StringWriter writer = new StringWriter();
            // A default identity Transformer copies the DOM into the writer with its output
            // settings left at their defaults.
            TransformerFactory.newInstance().newTransformer().transform( new DOMSource( document ), new StreamResult( writer ) );
            return writer.toString();
        }
    }
}
