/*
 * Exposes an object's annotated getters as a JMX DynamicMBean. The constructor scans the public
 * methods once and fills the getter and setter maps, keyed by attribute name. register builds an
 * ObjectName and gives the MBean to the platform server. After that, the server's getAttribute,
 * setAttribute and getMBeanInfo calls are answered from those maps by reflection. Operations are
 * not supported, so invoke always fails.
 */
package ru.seltevo.common.jmx;

import java.lang.management.ManagementFactory;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.AttributeNotFoundException;
import javax.management.DynamicMBean;
import javax.management.JMException;
import javax.management.MBeanAttributeInfo;
import javax.management.MBeanException;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.management.ReflectionException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * MBean объекта из его методов, помеченных @MBeanAttribute.
 */
public class AnnotatedMBean
    implements DynamicMBean
{
    private static final Logger logger = LogManager.getLogger();

    private final Object bean;
    /**
     * TreeMap keeps the attribute names sorted, so getMBeanInfo lists them alphabetically.
     */
    private final Map<String, Method> getters = new TreeMap<>();
    private final Map<String, Method> setters = new TreeMap<>();

    private AnnotatedMBean( Object bean )
    {
        this.bean = bean;

        // getMethods includes public methods inherited from superclasses, so annotated public
        // getters declared there are picked up too.
        for( Method method : bean.getClass().getMethods() )
        {
            // Only methods with no arguments qualify; an annotated method with parameters is
            // skipped without notice.
            if( method.getAnnotation( MBeanAttribute.class ) == null || method.getParameterCount() > 0 )
            {
                continue;
            }

            // Only a leading get or is is removed: getCount gives Count, isActive gives Active,
            // and size stays size. If two getters map to the same name, as getX and isX do, the
            // one getMethods returns last is kept.
            String name = method.getName().replaceFirst( "^(get|is)", "" );
            getters.put( name, method );
            try
            {
                // The setter must be public, be named set plus the attribute name and take exactly
                // the getter's return type. For example, isActive returning boolean needs
                // setActive(boolean).
                setters.put( name, bean.getClass().getMethod( "set" + name, method.getReturnType() ) );
            }
            catch( NoSuchMethodException e )
            {
                // только чтение
            }
        }
    }

    /**
     * Регистрирует объект в MBeanServer платформы под именем "пакет:type=класс", если у него есть
     * атрибуты; повторный объект того же класса получает ещё ",id=...".
     */
    public static void register( Object bean )
    {
        AnnotatedMBean mbean = new AnnotatedMBean( bean );
        // An object with no annotated getters is not registered.
        if( mbean.getters.isEmpty() )
        {
            return;
        }

        String className = bean.getClass().getName();
        int pos = className.lastIndexOf( '.' );
        try
        {
            MBeanServer server = ManagementFactory.getPlatformMBeanServer();
            // Example: class a.b.Foo gives a.b:type=Foo. For a class in the default package pos is
            // -1, so the domain is empty and the type is the whole class name.
            ObjectName name = new ObjectName( className.substring( 0, Math.max( pos, 0 ) ) + ":type=" + className.substring( pos + 1 ) );
            if( server.isRegistered( name ) )
            {
                // Only the base name is checked; from the second instance of a class on, the
                // identity hash code tells the instances apart.
                name = new ObjectName( name + ",id=" + System.identityHashCode( bean ) );
            }
            server.registerMBean( mbean, name );
        }
        catch( JMException e )
        {
            // Registration errors, including a malformed or already taken name, are logged and not
            // passed to the caller.
            logger.error( e.getMessage(), e );
        }
    }

    @Override
    public Object getAttribute( String attribute )
        throws AttributeNotFoundException, MBeanException, ReflectionException
    {
        // An unknown name reaches call with a null method and becomes AttributeNotFoundException.
        return call( getters.get( attribute ), attribute );
    }

    @Override
    public void setAttribute( Attribute attribute )
        throws AttributeNotFoundException, MBeanException, ReflectionException
    {
        // A read-only attribute has no setter entry, so writing it also gives
        // AttributeNotFoundException.
        call( setters.get( attribute.getName() ), attribute.getName(), attribute.getValue() );
    }

    private Object call( Method method, String attribute, Object... args )
        throws AttributeNotFoundException, MBeanException, ReflectionException
    {
        if( method == null )
        {
            throw new AttributeNotFoundException( attribute );
        }
        try
        {
            return method.invoke( bean, args );
        }
        catch( InvocationTargetException e )
        {
            // The exception thrown by the getter or setter becomes the cause of MBeanException. An
            // Error cannot be cast to Exception, so in that case the InvocationTargetException
            // itself is used.
            throw new MBeanException( (Exception)(e.getCause() instanceof Exception ? e.getCause() : e) );
        }
        catch( ReflectiveOperationException | IllegalArgumentException e )
        {
            // IllegalArgumentException covers a setter receiving a value of the wrong type.
            throw new ReflectionException( new Exception( e ) );
        }
    }

    @Override
    public AttributeList getAttributes( String[] attributes )
    {
        AttributeList result = new AttributeList();
        for( String attribute : attributes )
        {
            try
            {
                result.add( new Attribute( attribute, getAttribute( attribute ) ) );
            }
            catch( JMException e )
            {
                // Failed names are logged at debug level and left out, so the returned list can be
                // shorter than the one requested.
                logger.debug( e.getMessage(), e );
            }
        }
        return result;
    }

    @Override
    public AttributeList setAttributes( AttributeList attributes )
    {
        AttributeList result = new AttributeList();
        for( Attribute attribute : attributes.asList() )
        {
            try
            {
                setAttribute( attribute );
                // Only attributes that were set successfully are added, which tells the caller
                // which changes took effect.
                result.add( attribute );
            }
            catch( JMException e )
            {
                logger.debug( e.getMessage(), e );
            }
        }
        return result;
    }

    @Override
    public Object invoke( String actionName, Object[] params, String[] signature )
        throws ReflectionException
    {
        throw new ReflectionException( new NoSuchMethodException( actionName ) );
    }

    @Override
    public MBeanInfo getMBeanInfo()
    {
        List<MBeanAttributeInfo> attributes = new ArrayList<>();
        for( Map.Entry<String, Method> e : getters.entrySet() )
        {
            Method getter = e.getValue();
            // Each attribute is readable. It is writable when a setter was found, and it is
            // flagged as an is-getter when the method name starts with is. Its name also serves as
            // its description.
            attributes.add( new MBeanAttributeInfo( e.getKey(), getter.getReturnType().getName(), e.getKey(), true,
                setters.containsKey( e.getKey() ), getter.getName().startsWith( "is" ) ) );
        }
        return new MBeanInfo( bean.getClass().getName(), null, attributes.toArray( new MBeanAttributeInfo[0] ), null, null, null );
    }
}
