package ru.seltevo.common.model;

import java.util.List;

/**
 * Одна страница записей и страница с общим числом записей.
 */
public class Result<E>
{
    private final List<E> list;
    private final Page page;

    public Result( List<E> list, Page page )
    {
        this.list = list;
        this.page = page;
    }

    public List<E> getList()
    {
        return list;
    }

    public Page getPage()
    {
        return page;
    }
}
