/*
 * Runs one named API operation of a subclass by reflection. execute looks up a public no-argument
 * method by the operation name and invokes it, and the operation either writes its result into
 * dataMap or calls setError. Callers then read getErrorCode, getErrorText and getDataMap;
 * errorCode stays 0 while no error has been set.
 */
package ru.seltevo.bgbilling.kernel.webapi.server;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * Основа HTTP API для абонентов: операция - открытый метод наследника без параметров, параметры -
 * из запроса, результат - dataMap или ошибка (setError: код и текст).
 */
public abstract class WebApiBase
{
    private static final Logger logger = LogManager.getLogger();

    protected final HttpServletRequest request;
    protected final Setup setup;
    /**
     * LinkedHashMap keeps the keys in the order the operation put them.
     */
    protected final Map<String, Object> dataMap = new LinkedHashMap<>();

    private int errorCode;
    private String errorText;

    public WebApiBase( HttpServletRequest request )
    {
        this.request = request;
        this.setup = Setup.getSetup();
    }

    protected void setError( int code, String text )
    {
        this.errorCode = code;
        this.errorText = text;
    }

    public int getErrorCode()
    {
        return errorCode;
    }

    public String getErrorText()
    {
        return errorText;
    }

    public Map<String, Object> getDataMap()
    {
        return dataMap;
    }

    /**
     * Выполняет операцию operation; неизвестная операция или сбой - ошибка с кодом -1.
     */
    public void execute( String operation )
    {
        try
        {
            Method method = getClass().getMethod( operation );
            // Methods declared by Object or by this class (such as execute or getDataMap) and
            // static methods are rejected, so only public instance methods added by subclasses can
            // run as operations.
            if( method.getDeclaringClass() == Object.class || method.getDeclaringClass() == WebApiBase.class || Modifier.isStatic( method.getModifiers() ) )
            {
                throw new NoSuchMethodException( operation );
            }
            method.invoke( this );
        }
        catch( NoSuchMethodException e )
        {
            setError( -1, "Неизвестная операция: " + operation );
        }
        catch( InvocationTargetException e )
        {
            // The exception thrown inside the operation is unwrapped and logged. Its message
            // becomes the error text; when the message is null, toString supplies the class name
            // instead.
            logger.error( operation + ": " + e.getCause().getMessage(), e.getCause() );
            setError( -1, e.getCause().getMessage() != null ? e.getCause().getMessage() : e.getCause().toString() );
        }
        catch( IllegalAccessException e )
        {
            setError( -1, e.getMessage() );
        }
    }
}
