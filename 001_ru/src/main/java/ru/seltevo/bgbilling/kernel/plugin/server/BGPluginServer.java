package ru.seltevo.bgbilling.kernel.plugin.server;

/**
 * Установленный плагин сервера: имя и серверный пакет.
 */
public class BGPluginServer
{
    private final String name;
    private final String packServer;

    public BGPluginServer( String name, String packServer )
    {
        this.name = name;
        this.packServer = packServer;
    }

    public String getName()
    {
        return name;
    }

    public String getPackServer()
    {
        return packServer;
    }

    private int pluginUID;

    /**
     * Код (UID) плагина; его действия - модуль "p&lt;UID&gt;" справочника действий.
     */
    public int getPluginUID()
    {
        return pluginUID;
    }

    public void setPluginUID( int pluginUID )
    {
        this.pluginUID = pluginUID;
    }
}
