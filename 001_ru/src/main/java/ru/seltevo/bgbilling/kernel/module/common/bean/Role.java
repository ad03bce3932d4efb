/*
 * Role bean that forms a tree: children holds whole Role objects with their own kits and children.
 * Both lists start empty and are shared by reference through the getters and setters.
 */
package ru.seltevo.bgbilling.kernel.module.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * Роль пользователя: наборы прав и дочерние роли, чьи наборы роль тоже получает.
 */
public class Role
    extends IdTitle
{
    private String description;
    /**
     * Kits granted directly to this role, apart from those of its children.
     */
    private List<PermissionKit> permissionKits = new ArrayList<>();
    private List<Role> children = new ArrayList<>();

    public String getDescription()
    {
        return description;
    }

    public void setDescription( String description )
    {
        this.description = description;
    }

    public List<PermissionKit> getPermissionKits()
    {
        return permissionKits;
    }

    public void setPermissionKits( List<PermissionKit> permissionKits )
    {
        this.permissionKits = permissionKits;
    }

    public List<Role> getChildren()
    {
        return children;
    }

    public void setChildren( List<Role> children )
    {
        this.children = children;
    }
}
