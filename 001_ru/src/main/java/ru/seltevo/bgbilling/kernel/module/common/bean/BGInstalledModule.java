package ru.seltevo.bgbilling.kernel.module.common.bean;

/**
 * Установленный компонент: модуль или плагин.
 */
public class BGInstalledModule
{
    private String name;
    private String title;
    private String type;
    private String version;
    private String packageServer;
    private String packageClient;

    public String getName()
    {
        return name;
    }

    public void setName( String name )
    {
        this.name = name;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public String getType()
    {
        return type;
    }

    public void setType( String type )
    {
        this.type = type;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion( String version )
    {
        this.version = version;
    }

    public String getPackageServer()
    {
        return packageServer;
    }

    public void setPackageServer( String packageServer )
    {
        this.packageServer = packageServer;
    }

    public String getPackageClient()
    {
        return packageClient;
    }

    public void setPackageClient( String packageClient )
    {
        this.packageClient = packageClient;
    }

    private int id;

    /**
     * Код (UID) компонента.
     */
    public int getId()
    {
        return id;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    public String getGuiTitle()
    {
        return title + " (" + name + ")";
    }
}
