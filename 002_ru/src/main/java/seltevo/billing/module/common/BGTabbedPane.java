/*
 * Tabbed pane for BGTabPanel panels: each selection change tells the newly selected panel it is
 * opening, tabs are found by their tab id, and closing goes through the panel's consent.
 */
package seltevo.billing.module.common;

import javax.swing.JTabbedPane;
import java.awt.Component;
import ru.seltevo.bgbilling.client.common.BGTabPanel;

/**
 * Вкладки панелей клиента.
 */
public class BGTabbedPane
    extends JTabbedPane
{

    public BGTabbedPane()
    {
        addChangeListener( e -> {
            BGTabPanel tab = getSelectedTab();
            // Null when no tab is selected or the selected component is not a BGTabPanel.
            if( tab != null )
            {
                tab.onOpening();
            }
        } );
    }

    public void addTab( BGTabPanel tab )
    {
        addTab( tab.getTabTitle(), tab );
    }

    public BGTabPanel getSelectedTab()
    {
        Component component = getSelectedComponent();
        return component instanceof BGTabPanel ? (BGTabPanel)component : null;
    }

    public BGTabPanel getTab( String tabId )
    {
        // Linear search over all tabs that returns the first match, or null; tabId must not be
        // null.
        for( int i = 0; i < getTabCount(); i++ )
        {
            Component component = getComponentAt( i );
            if( component instanceof BGTabPanel && tabId.equals( ((BGTabPanel)component).getTabId() ) )
            {
                return (BGTabPanel)component;
            }
        }
        return null;
    }

    /**
     * Закрывает вкладку, если панель не возражает.
     */
    public void removeTab( BGTabPanel tab )
    {
        // A false answer from onClosing keeps the tab open.
        if( tab.onClosing() )
        {
            remove( tab );
        }
    }
}
