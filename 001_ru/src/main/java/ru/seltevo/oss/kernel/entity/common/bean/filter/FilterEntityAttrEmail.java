/*
 * Carries a search string and a numeric match mode for e-mail attributes, plus the attribute ids
 * to search; both are final and fixed at construction.
 */
package ru.seltevo.oss.kernel.entity.common.bean.filter;

import java.util.Collection;

/**
 * Поиск по значению (e-mail); mode 0 - слово, 1 - содержит, 2 - регулярное выражение.
 */
public class FilterEntityAttrEmail
    extends FilterEntityAttr
{
    private final String value;
    private final int mode;

    public FilterEntityAttrEmail( Collection<Integer> entitySpecAttrIds, String value, int mode )
    {
        super( entitySpecAttrIds );
        this.value = value;
        // The mode is stored as given; no range check is done here.
        this.mode = mode;
    }

    public String getValue()
    {
        return value;
    }

    public int getMode()
    {
        return mode;
    }
}
