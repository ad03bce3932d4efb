package ru.seltevo.common.model;

import java.io.Serializable;

/**
 * Страница списка: номер страницы (с 1), её размер и общее число записей.
 */
public class Page
    implements Serializable
{
    private int pageIndex = 1;
    private int pageSize;
    private int recordCount;

    public Page()
    {
    }

    public Page( int pageIndex, int pageSize )
    {
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
    }

    public int getPageIndex()
    {
        return pageIndex;
    }

    public void setPageIndex( int pageIndex )
    {
        this.pageIndex = pageIndex;
    }

    public int getPageSize()
    {
        return pageSize;
    }

    public void setPageSize( int pageSize )
    {
        this.pageSize = pageSize;
    }

    public int getRecordCount()
    {
        return recordCount;
    }

    public void setRecordCount( int recordCount )
    {
        this.recordCount = recordCount;
    }

    /**
     * Номер первой записи страницы, с 0.
     */
    public int getPageFirstRecordNumber()
    {
        return Math.max( pageIndex - 1, 0 ) * pageSize;
    }

    /**
     * " LIMIT первая,размер" или пустая строка без размера страницы.
     */
    public String sqlLimit()
    {
        return pageSize > 0 ? " LIMIT " + getPageFirstRecordNumber() + "," + pageSize : "";
    }

    /**
     * Число страниц (не меньше одной).
     */
    public int getPageCount()
    {
        return pageSize > 0 ? Math.max( 1, (recordCount + pageSize - 1) / pageSize ) : 1;
    }
}
