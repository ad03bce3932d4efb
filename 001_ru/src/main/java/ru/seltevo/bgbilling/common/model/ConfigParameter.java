/*
 * Plain mutable bean holding a key, a description and a handler name. The two-argument constructor
 * leaves handlerName null and the empty one leaves all three fields null, so the rest must be
 * filled through setters.
 */
package ru.seltevo.bgbilling.common.model;

/**
 * Параметр конфигурации, который понимает обработчик (например, менеджер устройства): ключ, описание и имя обработчика.
 */
public class ConfigParameter
{
    private String key;
    private String description;
    /**
     * Not set by either constructor; it stays null until setHandlerName is called.
     */
    private String handlerName;

    public String getKey()
    {
        return key;
    }

    public void setKey( String key )
    {
        this.key = key;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription( String description )
    {
        this.description = description;
    }

    public String getHandlerName()
    {
        return handlerName;
    }

    public void setHandlerName( String handlerName )
    {
        this.handlerName = handlerName;
    }

    public ConfigParameter()
    {
    }

    public ConfigParameter( String key, String description )
    {
        this.key = key;
        this.description = description;
    }
}
