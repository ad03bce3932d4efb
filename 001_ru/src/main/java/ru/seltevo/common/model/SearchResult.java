package ru.seltevo.common.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Результат поиска: список и страница, по которой он выбран.
 */
public class SearchResult<T>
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
}
