/*
 * Bean for one node of the device group tree, with its parent id, a comment and its child groups.
 */
package ru.seltevo.oss.systems.inventory.resource.common.bean;

import java.util.ArrayList;
import java.util.List;
import ru.seltevo.common.model.IdTitle;

/**
 * Группа устройств: узел дерева групп, parentId 0 - группа верхнего уровня.
 */
public class DeviceGroup
    extends IdTitle
{
    private int parentId;
    private String comment;
    /**
     * Starts as an empty list, so a group without children has an empty list rather than null,
     * unlike Device.
     */
    private List<DeviceGroup> children = new ArrayList<>();

    public int getParentId()
    {
        return parentId;
    }

    public void setParentId( int parentId )
    {
        this.parentId = parentId;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    public List<DeviceGroup> getChildren()
    {
        return children;
    }

    public void setChildren( List<DeviceGroup> children )
    {
        this.children = children;
    }
}
