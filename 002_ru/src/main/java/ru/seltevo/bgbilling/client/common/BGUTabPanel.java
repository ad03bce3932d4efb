/*
 * Base for BGUPanel tabs that stores an id and a title, given by the constructor or by setters,
 * and offers hooks for tab selection and closing. setTabTitle changes only the field, not the
 * title of a tab already displayed. onClosing returns true by default, so the tab closes unless a
 * subclass overrides it.
 */
package ru.seltevo.bgbilling.client.common;

/**
 * Панель, открываемая вкладкой главного окна.
 */
public abstract class BGUTabPanel
    extends BGUPanel
{
    private String tabId;
    private String tabTitle;

    public BGUTabPanel()
    {
        super();
    }

    public BGUTabPanel( ClientContext context )
    {
        super( context );
    }

    public BGUTabPanel( ClientContext context, String tabId, String tabTitle )
    {
        super( context );
        this.tabId = tabId;
        this.tabTitle = tabTitle;
    }

    public String getTabId()
    {
        return tabId;
    }

    public void setTabId( String tabId )
    {
        this.tabId = tabId;
    }

    public String getTabTitle()
    {
        return tabTitle;
    }

    public void setTabTitle( String tabTitle )
    {
        this.tabTitle = tabTitle;
    }

    /**
     * Вызывается при выборе вкладки.
     */
    public void onOpening()
    {
    }

    /**
     * Вызывается перед закрытием вкладки; false оставляет её открытой.
     */
    public boolean onClosing()
    {
        return true;
    }
}
