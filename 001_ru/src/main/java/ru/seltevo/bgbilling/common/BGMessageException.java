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

    private String messageKey;

    /**
     * Сообщение с ключом, по которому вызывающий может узнать его причину.
     */
    public BGMessageException( String message, String messageKey )
    {
        super( message );
        this.messageKey = messageKey;
    }

    public String getMessageKey()
    {
        return messageKey;
    }
}
