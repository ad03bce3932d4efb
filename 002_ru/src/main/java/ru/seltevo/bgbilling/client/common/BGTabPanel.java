package ru.seltevo.bgbilling.client.common;

/**
 * Панель (XML-стиля), открываемая вкладкой главного окна.
 */
public class BGTabPanel
    extends BGPanel
{
    private final String tabId;
    private final String tabTitle;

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
}
