/*
 * An immutable value passed to AlarmSender.sendAlarm. The key controls repeat suppression, subject
 * and text make up the logged message, and cause is logged as its stack trace.
 */
package seltevo.billing.server.admin.errorlog.bean;

/**
 * Сообщение о неисправности: ключ (для подавления повторов), тема, текст и причина.
 */
public class AlarmErrorMessage
{
    private final String key;
    private final String subject;
    private final String text;
    private final Throwable cause;

    /**
     * Builds a message without a cause, so getCause returns null.
     */
    public AlarmErrorMessage( String key, String subject, String text )
    {
        this( key, subject, text, null );
    }

    public AlarmErrorMessage( String key, String subject, String text, Throwable cause )
    {
        this.key = key;
        this.subject = subject;
        this.text = text;
        this.cause = cause;
    }

    public String getKey()
    {
        return key;
    }

    public String getSubject()
    {
        return subject;
    }

    public String getText()
    {
        return text;
    }

    public Throwable getCause()
    {
        return cause;
    }
}
