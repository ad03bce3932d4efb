/*
 * Bean for one module instance row. ModuleCache.reload sets its id, name and title and attaches
 * the installed component with a matching name, or null when none matches.
 */
package ru.seltevo.bgbilling.kernel.module.common.bean;

import ru.seltevo.common.model.Id;

/**
 * Экземпляр модуля: код, имя установленного модуля и название.
 */
public class BGModule
    extends Id
{
    private String name;
    private String title;
    /**
     * The same object that is held in ModuleCache's installed list, not a copy.
     */
    private BGInstalledModule installedModule;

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

    /**
     * Returns title as is, which may be null.
     */
    @Override
    public String toString()
    {
        return title;
    }
}
