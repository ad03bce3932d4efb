/*
 * Collects the parameters of a client request as strings, kept in the order they were first set.
 * Every typed setter goes through setAttribute, which stores the value's String.valueOf form and
 * removes the parameter when given null.
 */
package ru.seltevo.bgbilling.common.bean;

import java.util.LinkedHashMap;
import java.util.Map;

import ru.seltevo.bgbilling.client.common.BGControlPanelPages;

/**
 * XML-запрос клиента к серверу: модуль, действие и параметры. Все значения передаются строками,
 * как параметры формы.
 */
public class Request
{
    /**
     * A LinkedHashMap keeps the order of first insertion. Setting a name again replaces its value
     * but keeps its place.
     */
    private final Map<String, String> params = new LinkedHashMap<>();

    public void setModule( String module )
    {
        setAttribute( "module", module );
    }

    public void setAction( String action )
    {
        setAttribute( "action", action );
    }

    public void setModuleId( int moduleId )
    {
        setAttribute( "mid", moduleId );
    }

    public void setContractId( int contractId )
    {
        setAttribute( "cid", contractId );
    }

    /**
     * A null value removes the parameter.
     */
    public void setAttribute( String name, Object value )
    {
        if( value == null )
        {
            params.remove( name );
        }
        else
        {
            // Numbers are stored as decimal text; for example, setModuleId(5) stores mid="5".
            params.put( name, String.valueOf( value ) );
        }
    }

    public void setPageIndex( int pageIndex )
    {
        setAttribute( "pageIndex", pageIndex );
    }

    public void setPageSize( int pageSize )
    {
        setAttribute( "pageSize", pageSize );
    }

    public void setPage( BGControlPanelPages pages )
    {
        // Both values come from the panel's current page, so pages and its page must not be null.
        setPageIndex( pages.getPage().getPageIndex() );
        setPageSize( pages.getPage().getPageSize() );
    }

    public Map<String, String> getParams()
    {
        // Returns the live map itself, so changes a caller makes to it alter this request.
        return params;
    }
}
