/*
 * Converts beans to and from DOM XML with JAXB. Each call builds a new JAXBContext for the bean's
 * class, and any JAXBException is wrapped in BGException.
 */
package ru.seltevo.common.xml;

import jakarta.xml.bind.JAXBContext;
import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.JAXBException;

import javax.xml.namespace.QName;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.XMLUtils;

/**
 * Бины в XML-ответах: элемент с именем и полями бина.
 */
public class JAXBUtils
{
    /**
     * Бин из узла, выбранного выражением XPath; null, если узла нет.
     */
    public static <T> T unmarshal( Node node, String expression, Class<T> type )
        throws BGException
    {
        Node element = XMLUtils.selectNode( node, expression );
        if( element == null )
        {
            return null;
        }
        try
        {
            // Unmarshalling with a declared type reads the element whatever its name, so the
            // selected node needs no root-element mapping; getValue unwraps the JAXBElement.
            return JAXBContext.newInstance( type ).createUnmarshaller().unmarshal( element, type ).getValue();
        }
        catch( JAXBException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Бин элементом name в parent.
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    public static void marshal( Object bean, String name, Element parent )
        throws BGException
    {
        try
        {
            JAXBContext.newInstance( bean.getClass() ).createMarshaller()
                .marshal( new JAXBElement( new QName( name ), bean.getClass(), bean ), parent );
        }
        catch( JAXBException e )
        {
            throw new BGException( e );
        }
    }
}
