package ru.seltevo.common.model;

/**
 * Страница выборки: номер страницы (с 1), размер страницы и общее число записей.
 */
public class Page
{
    private int pageIndex = 1;
    private int pageSize = 25;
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
     * Number of pages, at least 1.
     */
    public int getPageCount()
    {
        return pageSize > 0 ? Math.max( 1, (recordCount + pageSize - 1) / pageSize ) : 1;
    }
}
