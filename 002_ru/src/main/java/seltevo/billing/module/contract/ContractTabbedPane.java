/*
 * Main-window tab pane keyed by tab id. addTab(Component) selects an open tab with the same id
 * instead of adding another; a new tab gets a header with a label and a close button. The id and
 * title come from BGTabPanel or BGUTabPanel; otherwise the class name is used. closeTab lets a
 * BGUTabPanel veto closing, then removes the component and hands it to ClosedTabs. The generic
 * addTab looks for a component of a given type in the tab with a given id, or creates one by
 * reflection.
 */
package seltevo.billing.module.contract;

import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.util.Objects;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import ru.seltevo.bgbilling.client.common.BGTabPanel;
import ru.seltevo.bgbilling.client.common.BGUTabPanel;
import ru.seltevo.bgbilling.client.common.ClosedTabs;

/**
 * Вкладки главного окна. Вкладка с тем же кодом открывается один раз: повторное добавление
 * выбирает уже открытую. У каждой вкладки есть кнопка закрытия.
 */
public class ContractTabbedPane
    extends JTabbedPane
{
    /**
     * Opens the component as a tab, or selects the open tab with the same id.
     *
     * @return the component shown: the given one or the one already open
     */
    public Component addTab( Component component )
    {
        // Objects.equals is used so that a null id returned by a BGTabPanel still compares without
        // throwing.
        String tabId = getTabId( component );
        for( int i = 0; i < getTabCount(); i++ )
        {
            if( Objects.equals( tabId, getTabId( getComponentAt( i ) ) ) )
            {
                setSelectedIndex( i );
                // The given component is discarded and the open one is returned, so callers must
                // use the return value. A second addContractEditorTab(42) still builds a whole
                // ContractEditor before it is dropped.
                return getComponentAt( i );
            }
        }
        String title = getTabTitle( component );
        addTab( title, component );
        int index = indexOfComponent( component );
        // The custom header replaces the plain title. Its close button holds the component, not
        // the index, so it still closes the right tab after other tabs move.
        setTabComponentAt( index, tabHeader( title, component ) );
        setSelectedIndex( index );
        return component;
    }

    public void addContractEditorTab( int cid )
    {
        addTab( new ContractEditor( cid ) );
    }

    private JPanel tabHeader( String title, Component component )
    {
        JPanel header = new JPanel( new FlowLayout( FlowLayout.LEFT, 4, 0 ) );
        // A non-opaque header lets the tab's own background show through.
        header.setOpaque( false );
        header.add( new JLabel( title ) );
        JButton close = new JButton( "×" );
        close.setToolTipText( "Закрыть" );
        close.setBorderPainted( false );
        close.setContentAreaFilled( false );
        close.setMargin( new java.awt.Insets( 0, 2, 0, 2 ) );
        close.addActionListener( e -> closeTab( component ) );
        header.add( close );
        return header;
    }

    /**
     * A BGUTabPanel may refuse to close.
     */
    public void closeTab( Component component )
    {
        // Only a BGUTabPanel that returns false from onClosing stays open. Any other component is
        // always removed.
        if( component instanceof BGUTabPanel && !((BGUTabPanel)component).onClosing() )
        {
            return;
        }
        remove( component );
        ClosedTabs.getInstance().put( component );
    }

    private static String getTabId( Component component )
    {
        // A BGTabPanel id is used even when it is null. A BGUTabPanel id is used only when it is
        // non-null. Otherwise the class name is used, so two plain components of the same class
        // count as one tab.
        if( component instanceof BGTabPanel )
        {
            return ((BGTabPanel)component).getTabId();
        }
        if( component instanceof BGUTabPanel && ((BGUTabPanel)component).getTabId() != null )
        {
            return ((BGUTabPanel)component).getTabId();
        }
        return component.getClass().getName();
    }

    private static String getTabTitle( Component component )
    {
        String title = null;
        if( component instanceof BGTabPanel )
        {
            title = ((BGTabPanel)component).getTabTitle();
        }
        else if( component instanceof BGUTabPanel )
        {
            title = ((BGUTabPanel)component).getTabTitle();
        }
        return title != null ? title : component.getClass().getSimpleName();
    }

    /**
     * Открытая вкладка tabId (или панель type в ней), иначе новая панель type.
     */
    public <T extends Component> T addTab( String tabId, Class<T> type )
    {
        for( int i = 0; i < getTabCount(); i++ )
        {
            Component component = getComponentAt( i );
            // tabId must not be null here, because equals is called on it.
            if( tabId.equals( getTabId( component ) ) )
            {
                setSelectedIndex( i );
                // The tab component itself is returned, or a direct child of the type, one level
                // deep. If neither fits, scanning goes on and a new instance may be created.
                if( type.isInstance( component ) )
                {
                    return type.cast( component );
                }
                if( component instanceof Container container )
                {
                    for( Component child : container.getComponents() )
                    {
                        if( type.isInstance( child ) )
                        {
                            return type.cast( child );
                        }
                    }
                }
            }
        }
        try
        {
            // The type needs a public no-argument constructor. The cast applies to whatever addTab
            // returns, which is the already open component when the new instance's id is in use.
            return type.cast( addTab( type.getConstructor().newInstance() ) );
        }
        catch( ReflectiveOperationException e )
        {
            // Reflective failures are rethrown unchecked.
            throw new IllegalStateException( e );
        }
    }
}
