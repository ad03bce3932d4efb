/*
 * Mutable holder of one handler setting: its key, title and value, filled through the constructor
 * or the setters. No field is checked, so any of them may be null.
 */
package ru.seltevo.common.model;

/**
 * Параметр обработчика: ключ настройки, его название и значение.
 */
public class BGHandlerParameter
{
    private String key;
    private String title;
    private String value;

    /**
     * Leaves all three fields null for the setters to fill.
     */
    public BGHandlerParameter()
    {
    }

    public BGHandlerParameter( String key, String title, String value )
    {
        this.key = key;
        this.title = title;
        this.value = value;
    }

    public String getKey()
    {
        return key;
    }

    public void setKey( String key )
    {
        this.key = key;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue( String value )
    {
        this.value = value;
    }
}
