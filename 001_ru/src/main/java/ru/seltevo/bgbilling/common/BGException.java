package ru.seltevo.bgbilling.common;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Ошибка биллинга.
 */
public class BGException
    extends Exception
{
    public BGException()
    {
        super();
    }

    public BGException( String message )
    {
        super( message );
    }

    public BGException( Throwable cause )
    {
        super( cause != null ? cause.getMessage() : null, cause );
    }

    public BGException( String message, Throwable cause )
    {
        super( message, cause );
    }

    /**
     * Text set after construction: a web-service client receives the exception with its
     * properties only, so the message travels as the property "message".
     */
    private String message;

    @Override
    public String getMessage()
    {
        return message != null ? message : super.getMessage();
    }

    public void setMessage( String message )
    {
        this.message = message;
    }

    /**
     * Стек исключения в виде строки.
     */
    public static String printStackTraceToString( Throwable t )
    {
        StringWriter sw = new StringWriter();
        t.printStackTrace( new PrintWriter( sw ) );
        return sw.toString();
    }

    /**
     * Ошибка с текстом для пользователя и кодом ошибки (ключом её текста).
     */
    public BGException( String message, String code )
    {
        super( message );
    }
}
