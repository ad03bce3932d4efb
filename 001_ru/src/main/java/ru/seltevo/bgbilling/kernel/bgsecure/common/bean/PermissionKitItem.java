/*
 * Carries one row of the permission kit list: the id and title inherited from IdTitle, plus a
 * description and three counters that whoever builds the list fills in. It has only plain
 * accessors with no validation, and each counter starts at 0.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Строка списка наборов прав: сколько в наборе действий и групп действий, в скольких ролях он есть.
 */
public class PermissionKitItem
    extends IdTitle
{
    private String description;
    /**
     * Counts are stored as given; nothing here checks that they are non-negative or consistent
     * with each other.
     */
    private int actionCount;
    private int actionGroupCount;
    private int roleCount;

    public String getDescription()
    {
        return description;
    }

    public void setDescription( String description )
    {
        this.description = description;
    }

    public int getActionCount()
    {
        return actionCount;
    }

    public void setActionCount( int actionCount )
    {
        this.actionCount = actionCount;
    }

    public int getActionGroupCount()
    {
        return actionGroupCount;
    }

    public void setActionGroupCount( int actionGroupCount )
    {
        this.actionGroupCount = actionGroupCount;
    }

    public int getRoleCount()
    {
        return roleCount;
    }

    public void setRoleCount( int roleCount )
    {
        this.roleCount = roleCount;
    }
}
