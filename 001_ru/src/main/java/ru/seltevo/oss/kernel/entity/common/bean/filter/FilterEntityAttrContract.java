/*
 * Carries a contract code to match, plus the attribute ids to search, for finding entities by a
 * contract-reference attribute.
 */
package ru.seltevo.oss.kernel.entity.common.bean.filter;

import java.util.Collection;

/**
 * Поиск по договору-значению.
 */
public class FilterEntityAttrContract
    extends FilterEntityAttr
{
    private final int value;

    public FilterEntityAttrContract( Collection<Integer> entitySpecAttrIds, int value )
    {
        super( entitySpecAttrIds );
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
