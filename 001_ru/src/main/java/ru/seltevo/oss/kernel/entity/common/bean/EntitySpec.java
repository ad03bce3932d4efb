/*
 * Describes one entity specification by id and title, with the ordered list of its attribute
 * descriptions.
 */
package ru.seltevo.oss.kernel.entity.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * Спецификация сущности: набор её атрибутов по порядку.
 */
public class EntitySpec
    extends IdTitle
{
    /**
     * Starts as an empty list, so a new spec has no attributes rather than null.
     */
    private List<EntitySpecAttr> attributeList = new ArrayList<>();

    public List<EntitySpecAttr> getAttributeList()
    {
        return attributeList;
    }

    public void setAttributeList( List<EntitySpecAttr> attributeList )
    {
        this.attributeList = attributeList;
    }
}
