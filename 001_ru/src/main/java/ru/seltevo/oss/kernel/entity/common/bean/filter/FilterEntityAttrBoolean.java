/*
 * Carries a flag value to match, plus the attribute ids to search, for finding entities by a
 * boolean attribute.
 */
package ru.seltevo.oss.kernel.entity.common.bean.filter;

import java.util.Collection;

/**
 * Поиск по флагу.
 */
public class FilterEntityAttrBoolean
    extends FilterEntityAttr
{
    private final boolean value;

    public FilterEntityAttrBoolean( Collection<Integer> entitySpecAttrIds, boolean value )
    {
        super( entitySpecAttrIds );
        this.value = value;
    }

    public boolean isValue()
    {
        return value;
    }
}
