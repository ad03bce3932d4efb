package ru.seltevo.oss.kernel.entity.common.bean.filter;

import java.util.Collection;
import java.util.Date;

/**
 * Поиск по дате в периоде; null в границе - период открыт с этой стороны.
 */
public class FilterEntityAttrDate
    extends FilterEntityAttr
{
    private final Date periodFrom;
    private final Date periodTo;

    public FilterEntityAttrDate( Collection<Integer> entitySpecAttrIds, Date periodFrom, Date periodTo )
    {
        super( entitySpecAttrIds );
        this.periodFrom = periodFrom;
        this.periodTo = periodTo;
    }

    public Date getPeriodFrom()
    {
        return periodFrom;
    }

    public Date getPeriodTo()
    {
        return periodTo;
    }
}
