package ru.seltevo.common.model;

import java.io.Serializable;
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

    public SearchResult()
    {
        this( null, null );
    }

    public SearchResult( List<T> list, Page page )
    {
        this.list = list != null ? list : new ArrayList<>();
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
}
