/*
 * Reports wrong request parameters as a message shown to the user. The no-argument form supplies a
 * fixed default text.
 */
package ru.seltevo.bgbilling.common;

/**
 * Неправильные параметры запроса.
 */
public class BGIllegalArgumentException
    extends BGMessageException
{
    public BGIllegalArgumentException()
    {
        super( "Неправильные параметры запроса" );
    }

    public BGIllegalArgumentException( String message )
    {
        super( message );
    }
}
