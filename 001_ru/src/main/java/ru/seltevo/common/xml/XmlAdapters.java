package ru.seltevo.common.xml;

import jakarta.xml.bind.annotation.adapters.XmlAdapter;

import org.json.JSONObject;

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
            return value != null ? new JSONObject( value ) : null;
        }

        @Override
        public String marshal( JSONObject value )
        {
            return value != null ? value.toString() : null;
        }
    }
}
