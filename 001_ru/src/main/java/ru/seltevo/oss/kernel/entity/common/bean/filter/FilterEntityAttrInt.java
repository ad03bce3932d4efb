/*
 * Carries an integer value to match, plus the attribute ids to search, for integer attributes.
 */
package ru.seltevo.oss.kernel.entity.common.bean.filter;

import java.util.Collection;

/**
 * Поиск по числу.
 */
public class FilterEntityAttrInt
    extends FilterEntityAttr
{
    private final int value;

    public FilterEntityAttrInt( Collection<Integer> entitySpecAttrIds, int value )
    {
        super( entitySpecAttrIds );
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
