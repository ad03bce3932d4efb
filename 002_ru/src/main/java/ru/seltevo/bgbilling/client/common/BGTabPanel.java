package ru.seltevo.bgbilling.client.common;

import javax.swing.JTabbedPane;

/**
 * Панель (XML-стиля), открываемая вкладкой главного окна.
 */
public class BGTabPanel
    extends BGPanel
{
    private final String tabId;
    private String tabTitle;

    public BGTabPanel( String tabId, String tabTitle )
    {
        this.tabId = tabId;
        this.tabTitle = tabTitle;
    }

    public String getTabId()
    {
        return tabId;
    }

    public String getTabTitle()
    {
        return tabTitle;
    }

    /**
     * Значение, заданное вкладке через setAttr (например, "contractComment" у карточки договора).
     */
    public Object getAttribute( String name )
    {
        return getAttrs().get( name );
    }


    /**
     * Новый заголовок, и на вкладке, если панель уже в ней.
     */
    public void setTabTitle( String tabTitle )
    {
        this.tabTitle = tabTitle;
        if( getParent() instanceof JTabbedPane pane && pane.indexOfComponent( this ) >= 0 )
        {
            pane.setTitleAt( pane.indexOfComponent( this ), tabTitle );
        }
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
