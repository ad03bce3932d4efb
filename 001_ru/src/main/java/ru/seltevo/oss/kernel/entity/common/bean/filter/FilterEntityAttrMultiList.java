/*
 * Carries one item code that a multi-choice attribute must contain, plus the attribute ids to
 * search.
 */
package ru.seltevo.oss.kernel.entity.common.bean.filter;

import java.util.Collection;

/**
 * Поиск по коду элемента мультисписка.
 */
public class FilterEntityAttrMultiList
    extends FilterEntityAttr
{
    private final int value;

    public FilterEntityAttrMultiList( Collection<Integer> entitySpecAttrIds, int value )
    {
        super( entitySpecAttrIds );
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
