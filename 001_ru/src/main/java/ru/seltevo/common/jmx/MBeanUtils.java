/*
 * Text-based helpers for inspecting and changing MBeans on the platform server; they take
 * ObjectName strings and return their results as strings. mbeanSet looks up the attribute's
 * declared type in the MBean's metadata and turns the text into a value of that type. It then
 * reads the attribute back through mbeanGet, so the result shows what the MBean actually stored.
 */
package ru.seltevo.common.jmx;

import java.lang.management.ManagementFactory;
import java.util.Set;
import java.util.TreeSet;

import javax.management.Attribute;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import ru.seltevo.common.Utils;

/**
 * Команды к MBean платформы: чтение и запись атрибута, поиск имён, вызов операции без параметров.
 */
public class MBeanUtils
{
    private static MBeanServer server()
    {
        return ManagementFactory.getPlatformMBeanServer();
    }

    public static String mbeanGet( String objectName, String attribute )
        throws JMException
    {
        // A null attribute value becomes the text "null".
        return String.valueOf( server().getAttribute( new ObjectName( objectName ), attribute ) );
    }

    /**
     * Строковое значение приводится к типу атрибута; возвращается новое значение.
     */
    public static String mbeanSet( String objectName, String attribute, String value )
        throws JMException, ClassNotFoundException
    {
        ObjectName name = new ObjectName( objectName );
        Object result = value;
        // If no attribute of that name is listed, result stays the raw string and the server
        // decides whether to accept it.
        for( MBeanAttributeInfo info : server().getMBeanInfo( name ).getAttributes() )
        {
            if( info.getName().equals( attribute ) )
            {
                switch( info.getType() )
                {
                    case "int": result = Utils.convert( value, int.class ); break;
                    case "long": result = Utils.convert( value, long.class ); break;
                    case "boolean": result = Utils.convert( value, boolean.class ); break;
                    // Number text that cannot be parsed throws NumberFormatException here, before
                    // anything is set.
                    case "double": result = Double.valueOf( value ); break;
                    case "float": result = Float.valueOf( value ); break;
                    case "short": result = Short.valueOf( value ); break;
                    case "byte": result = Byte.valueOf( value ); break;
                    // Only the first character is used; an empty string throws
                    // StringIndexOutOfBoundsException.
                    case "char": result = value.charAt( 0 ); break;
                    // Any other type is a class name such as java.lang.String, loaded by
                    // Class.forName; a name that cannot be loaded throws ClassNotFoundException.
                    default: result = Utils.convert( value, Class.forName( info.getType() ) );
                }
            }
        }
        server().setAttribute( name, new Attribute( attribute, result ) );
        return mbeanGet( objectName, attribute );
    }

    /**
     * Имена MBean по шаблону, например "java.lang:*", по строке на имя.
     */
    public static String mbeanQuery( String query )
        throws JMException
    {
        Set<String> names = new TreeSet<>();
        // The null second argument applies no query filter. The TreeSet sorts the names, and no
        // match gives an empty string.
        for( ObjectName name : server().queryNames( new ObjectName( query ), null ) )
        {
            names.add( name.toString() );
        }
        return String.join( "\n", names );
    }

    public static String mbeanInvoke( String objectName, String operation )
        throws JMException
    {
        // Only operations with no parameters can be called, because the argument and signature
        // arrays are empty.
        return String.valueOf( server().invoke( new ObjectName( objectName ), operation, new Object[0], new String[0] ) );
    }
}
