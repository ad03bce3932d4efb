/*
 * Serializable line of output from running a dynamic class, pairing one message string with the
 * channel it came from.
 */
package ru.seltevo.bgbilling.kernel.dynamic.common.bean;

import java.io.Serializable;

/**
 * Сообщение запуска динамического класса: вывод, ошибка или служебная строка.
 */
public class RunMessage
    implements Serializable
{
    public enum RunMessageType
    {
        /**
         * Only these three kinds exist, so code that switches on the type should handle all of
         * them.
         */
        OUT, ERR, INFO
    }

    private String message;
    private RunMessageType messageType;

    public RunMessage()
    {
    }

    public RunMessage( String message, RunMessageType messageType )
    {
        this.message = message;
        this.messageType = messageType;
    }

    public String getMessage()
    {
        return message;
    }

    public void setMessage( String message )
    {
        this.message = message;
    }

    public RunMessageType getMessageType()
    {
        return messageType;
    }

    public void setMessageType( RunMessageType messageType )
    {
        this.messageType = messageType;
    }
}
