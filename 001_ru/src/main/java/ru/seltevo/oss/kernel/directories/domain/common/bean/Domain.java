/*
 * Bean for one node of the domain tree. It holds the parent id, a comment and a mutable child
 * list, which DomainServiceImpl fills when it builds the tree. getGuiTitle returns the inherited
 * title field unchanged.
 */
package ru.seltevo.oss.kernel.directories.domain.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * Домен: узел дерева доменов (таблица domain), parentId 0 - домен верхнего уровня.
 */
public class Domain
    extends IdTitle
{
    private int parentId;
    private String comment;
    /**
     * Starts as an empty list, so adding children needs no setup. getChildren returns this same
     * list, and setChildren(null) would make it null.
     */
    private List<Domain> children = new ArrayList<>();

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

    public List<Domain> getChildren()
    {
        return children;
    }

    public void setChildren( List<Domain> children )
    {
        this.children = children;
    }

    public String getGuiTitle()
    {
        return title;
    }
}
