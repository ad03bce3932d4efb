package ru.seltevo.bgbilling.common;

/**
 * Ошибка, текст которой показывается пользователю как сообщение.
 */
public class BGMessageException
    extends BGException
{
    public BGMessageException( String message )
    {
        super( message );
    }

    public BGMessageException( String message, Throwable cause )
    {
        super( message, cause );
    }

    /**
     * @param key - код сообщения (для поиска его перевода)
     */
    public BGMessageException( String message, String key )
    {
        super( message );
        this.key = key;
    }

    private String key;
}
