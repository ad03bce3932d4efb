/*
 * Collects reflective data about an action class once, at construction. It walks the class and its
 * superclasses for no-argument @PostConstruct and @PreDestroy methods, so post-construct hooks run
 * superclass first and pre-destroy hooks run subclass first. Operations are looked up by name at
 * call time through getMethod. A failing post-construct hook stops the chain and propagates, while
 * each pre-destroy failure is logged and the rest still run.
 */
package ru.seltevo.bgbilling.kernel.container.web.action;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.w3c.dom.Element;

/**
 * Описание класса действия: операции (открытые методы без параметров) и методы
 * &#64;PostConstruct/&#64;PreDestroy.
 */
public class ActionInfo
{
    private static final Logger logger = LogManager.getLogger();

    private final Class<? extends AbstractAction> clazz;
    private final List<Method> postConstructMethods = new ArrayList<>();
    private final List<Method> preDestroyMethods = new ArrayList<>();

    public ActionInfo( Class<? extends AbstractAction> clazz )
    {
        this.clazz = clazz;
        Set<String> overridden = new HashSet<>();
        // Walks from the action class up to, but not including, Object, so subclass methods are
        // seen before inherited ones.
        for( Class<?> type = clazz; type != null && type != Object.class; type = type.getSuperclass() )
        {
            for( Method method : type.getDeclaredMethods() )
            {
                if( method.getParameterCount() == 0 )
                {
                    boolean overridable = !Modifier.isPrivate( method.getModifiers() ) && !Modifier.isStatic( method.getModifiers() );
                    // A non-private, non-static method whose name was already taken by a lifecycle
                    // hook in a subclass is skipped, so an overridden hook is collected once, at
                    // the subclass level. For example, if both A and its subclass B declare an
                    // annotated init(), only B.init is kept. Private and static methods cannot
                    // override, so each level's own copy is kept.
                    if( overridable && overridden.contains( method.getName() ) )
                    {
                        continue;
                    }
                    // Lets private and protected hooks be invoked through reflection.
                    method.setAccessible( true );
                    if( method.isAnnotationPresent( PostConstruct.class ) )
                    {
                        // Prepending while walking upward puts superclass hooks first. For
                        // example, B.setup is visited and then A.init, which gives [A.init,
                        // B.setup].
                        postConstructMethods.add( 0, method );
                    }
                    if( method.isAnnotationPresent( PreDestroy.class ) )
                    {
                        // Appending while walking upward keeps subclass hooks first and superclass
                        // hooks last.
                        preDestroyMethods.add( method );
                    }
                    if( overridable && ( method.isAnnotationPresent( PostConstruct.class ) || method.isAnnotationPresent( PreDestroy.class ) ) )
                    {
                        // Only annotated methods reserve their name; a subclass override without
                        // an annotation does not stop the superclass method from being collected.
                        overridden.add( method.getName() );
                    }
                }
            }
        }
    }

    /**
     * Операция: открытый метод действия без параметров.
     */
    public Method getMethod( String operation )
        throws NoSuchMethodException
    {
        // Only public methods are found, inherited ones included; an unknown name throws
        // NoSuchMethodException.
        return clazz.getMethod( operation );
    }

    public void postConstruct( ActionContext context, int moduleId, AbstractAction action )
        throws IllegalAccessException, InvocationTargetException
    {
        for( Method method : postConstructMethods )
        {
            // The first hook that throws stops the loop, and the rest are not run.
            method.invoke( action );
        }
    }

    public void invoke( Element rootNode, AbstractAction action, Method method )
        throws IllegalAccessException, InvocationTargetException
    {
        // Any exception thrown by the operation reaches the caller wrapped in
        // InvocationTargetException.
        method.invoke( action );
    }

    public void preDestroy( AbstractAction action )
    {
        for( Method method : preDestroyMethods )
        {
            try
            {
                method.invoke( action );
            }
            catch( Exception e )
            {
                // Each hook is tried even if an earlier one failed.
                logger.error( e.getMessage(), e );
            }
        }
    }
}
