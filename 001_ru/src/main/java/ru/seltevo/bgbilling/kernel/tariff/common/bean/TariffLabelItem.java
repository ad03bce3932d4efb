/*
 * Bean for one node of the label tree, nested through children. TariffLabelTree builds tree nodes
 * from it, and TariffPanel clears selected recursively before filling the filter tree.
 */
package ru.seltevo.bgbilling.kernel.tariff.common.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Метка тарифных планов в дереве меток; selected - метка есть у плана; id 0 - новая метка.
 */
public class TariffLabelItem
{
    private int id;
    /**
     * Set by TariffLabelTree.getSelectedItems, where 0 stands for the root or for a parent that is
     * not yet saved.
     */
    private int parentId;
    private String title;
    private boolean selected;
    /**
     * Starts empty, but the setter can put null here, which TariffLabelTree.add tolerates.
     */
    private List<TariffLabelItem> children = new ArrayList<>();

    public int getId()
    {
        return id;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    public int getParentId()
    {
        return parentId;
    }

    public void setParentId( int parentId )
    {
        this.parentId = parentId;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setSelected( boolean selected )
    {
        this.selected = selected;
    }

    public List<TariffLabelItem> getChildren()
    {
        return children;
    }

    public void setChildren( List<TariffLabelItem> children )
    {
        this.children = children;
    }
}
