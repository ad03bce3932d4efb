/*
 * Immutable result of a dictionary lookup: the module id the action was found under, its numeric
 * id and its title.
 */
package ru.seltevo.bgbilling.kernel.container.security.server;

/**
 * Действие из справочника действий модуля (actions/&lt;имя&gt;.xml).
 */
public class ModuleAction
{
    public final String moduleId;
    public final String title;
    private final int id;

    public ModuleAction( String moduleId, int id, String title )
    {
        this.moduleId = moduleId;
        this.id = id;
        this.title = title;
    }

    public int getId()
    {
        return id;
    }
}
