/*
 * Tree node for the role list: a role with id and title from IdTitle and a list of child roles,
 * which starts empty and can be filled or replaced through its accessors.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * Роль в списке ролей; дочерние роли заполняются по запросу.
 */
public class RoleItem
    extends IdTitle
{
    private List<RoleItem> children = new ArrayList<>();

    public List<RoleItem> getChildren()
    {
        return children;
    }

    public void setChildren( List<RoleItem> children )
    {
        this.children = children;
    }
}
