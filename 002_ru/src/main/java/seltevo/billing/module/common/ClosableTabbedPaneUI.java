/*
 * Tabbed pane look that reserves a 14-pixel square at the left or right edge of each tab, draws a
 * × there, and closes the tab when the mouse is released inside it. Tab width, text shift and hit
 * area all come from SIZE and closeRect, so painting and clicking stay aligned.
 */
package seltevo.billing.module.common;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.plaf.basic.BasicTabbedPaneUI;

import ru.seltevo.bgbilling.client.common.BGTabPanel;

/**
 * Вкладки с кнопкой закрытия "×" у края заголовка.
 */
public class ClosableTabbedPaneUI
    extends BasicTabbedPaneUI
{
    public enum TabCloseButtonAlign
    {
        LEFT, RIGHT
    }

    private static final int SIZE = 14;

    private final TabCloseButtonAlign align;

    /**
     * Kept so uninstallUI can remove exactly the listener this UI added.
     */
    private MouseAdapter closeListener;

    public ClosableTabbedPaneUI( TabCloseButtonAlign align )
    {
        this.align = align;
    }

    @Override
    public void installUI( JComponent c )
    {
        super.installUI( c );
        closeListener = new MouseAdapter()
        {
            @Override
            public void mouseReleased( MouseEvent e )
            {
                int index = tabForCoordinate( tabPane, e.getX(), e.getY() );
                // A release outside every tab gives -1; inside a tab, only the × square closes it.
                if( index >= 0 && closeRect( getTabBounds( tabPane, index ) ).contains( e.getPoint() ) )
                {
                    // A BGTabPanel may refuse through onClosing; other components are removed
                    // without asking.
                    if( tabPane.getComponentAt( index ) instanceof BGTabPanel tab )
                    {
                        if( tab.onClosing() )
                        {
                            tabPane.remove( tab );
                        }
                    }
                    else
                    {
                        tabPane.removeTabAt( index );
                    }
                }
            }
        };
        tabPane.addMouseListener( closeListener );
    }

    @Override
    public void uninstallUI( JComponent c )
    {
        // Without this, switching the UI would leave a listener that still closes tabs.
        c.removeMouseListener( closeListener );
        closeListener = null;
        super.uninstallUI( c );
    }

    @Override
    protected int calculateTabWidth( int tabPlacement, int tabIndex, java.awt.FontMetrics metrics )
    {
        // Every tab gets SIZE extra pixels of width for the ×.
        return super.calculateTabWidth( tabPlacement, tabIndex, metrics ) + SIZE;
    }

    @Override
    protected void paintText( Graphics g, int tabPlacement, java.awt.Font font, java.awt.FontMetrics metrics, int tabIndex, String title,
                              Rectangle textRect, boolean isSelected )
    {
        // The text moves half of SIZE, 7 pixels, away from the × side to stay centred in the free
        // space.
        textRect.x += align == TabCloseButtonAlign.LEFT ? SIZE / 2 : -SIZE / 2;
        super.paintText( g, tabPlacement, font, metrics, tabIndex, title, textRect, isSelected );
        Rectangle close = closeRect( rects[tabIndex] );
        g.setColor( tabPane.getForegroundAt( tabIndex ) );
        g.drawString( "×", close.x + 3, close.y + close.height - 3 );
    }

    private Rectangle closeRect( Rectangle tab )
    {
        // With RIGHT, a tab at x 100, width 80, y 0, height 20 gives a square at x 164, y 3, 14 by
        // 14.
        int x = align == TabCloseButtonAlign.LEFT ? tab.x + 2 : tab.x + tab.width - SIZE - 2;
        return new Rectangle( x, tab.y + (tab.height - SIZE) / 2, SIZE, SIZE );
    }
}
