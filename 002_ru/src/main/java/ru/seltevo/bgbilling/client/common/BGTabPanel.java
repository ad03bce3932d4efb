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
}
