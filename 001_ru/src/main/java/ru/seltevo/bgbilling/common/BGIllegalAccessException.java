/*
 * Signals that the user's rights forbid an action; both constructors pass straight to BGException.
 */
package ru.seltevo.bgbilling.common;

/**
 * Действие запрещено правами пользователя.
 */
public class BGIllegalAccessException
    extends BGException
{
    public BGIllegalAccessException()
    {
        super();
    }

    public BGIllegalAccessException( String message )
    {
        super( message );
    }
}
