/*
 * Output of one search: a mutable list of found records, the page it was fetched with, the period
 * searched, a total sum and free string attributes. The period-and-page constructor starts with an
 * empty ArrayList so callers can add records directly. The no-argument constructor delegates to it
 * with no period and no page.
 */
package ru.seltevo.common.model;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Результат поиска: найденные записи и страница.
 */
public class SearchResult<T>
    implements Serializable
{
    private List<T> list;
    private Page page;
    private Period period;

    public SearchResult()
    {
        this( null, null );
    }

    /**
     * Поиск за период (null - без периода) на странице (null - все записи).
     */
    public SearchResult( Period period, Page page )
    {
        this.list = new ArrayList<>();
        this.period = period;
        this.page = page;
    }

    public List<T> getList()
    {
        return list;
    }

    public void setList( List<T> list )
    {
        this.list = list;
    }

    public Page getPage()
    {
        return page;
    }

    public void setPage( Page page )
    {
        this.page = page;
    }

    /**
     * Free string keys: an unknown key reads as null, and putting an existing key replaces its
     * value.
     */
    private Map<String, String> attributes = new HashMap<>();

    /**
     * Дополнительное значение результата (например, режим, в котором он получен).
     */
    public void setAttribute( String key, String value )
    {
        attributes.put( key, value );
    }

    public String getAttribute( String key )
    {
        return attributes.get( key );
    }

    /**
     * Starts at zero rather than null, so a result with no records still reports a usable sum.
     */
    private BigDecimal sum = BigDecimal.ZERO;

    public Period getPeriod()
    {
        return period;
    }

    public void setPeriod( Period period )
    {
        this.period = period;
    }

    /**
     * Итоговая сумма найденных записей.
     */
    public BigDecimal getSum()
    {
        return sum;
    }

    public void setSum( BigDecimal sum )
    {
        this.sum = sum;
    }
}
