/*
 * Carries a house id from the directory to match, plus the attribute ids to search, for house
 * attributes.
 */
package ru.seltevo.oss.kernel.entity.common.bean.filter;

import java.util.Collection;

/**
 * Поиск по дому справочника.
 */
public class FilterEntityAttrHouse
    extends FilterEntityAttr
{
    private final int value;

    public FilterEntityAttrHouse( Collection<Integer> entitySpecAttrIds, int value )
    {
        super( entitySpecAttrIds );
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
