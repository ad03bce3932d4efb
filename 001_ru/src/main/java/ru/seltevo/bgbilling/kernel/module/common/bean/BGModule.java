package ru.seltevo.bgbilling.kernel.module.common.bean;

/**
 * Экземпляр модуля: код, имя установленного модуля и название.
 */
public class BGModule
{
    private int id;
    private String name;
    private String title;
    private BGInstalledModule installedModule;

    public int getId()
    {
        return id;
    }

    public void setId( int id )
    {
        this.id = id;
    }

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

    public BGInstalledModule getInstalledModule()
    {
        return installedModule;
    }

    public void setInstalledModule( BGInstalledModule installedModule )
    {
        this.installedModule = installedModule;
    }
}
