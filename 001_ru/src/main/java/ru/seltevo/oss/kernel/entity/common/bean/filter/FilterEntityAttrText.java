/*
 * Carries a search string and a numeric match mode for text attributes, plus the attribute ids to
 * search; both are final and fixed at construction.
 */
package ru.seltevo.oss.kernel.entity.common.bean.filter;

import java.util.Collection;

/**
 * Поиск по значению (текст); mode 0 - равно, 1 - содержит, 2 - регулярное выражение.
 */
public class FilterEntityAttrText
    extends FilterEntityAttr
{
    private final String value;
    private final int mode;

    public FilterEntityAttrText( Collection<Integer> entitySpecAttrIds, String value, int mode )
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
