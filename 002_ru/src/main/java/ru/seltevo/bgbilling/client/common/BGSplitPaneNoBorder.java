/*
 * Borderless split pane whose divider is placed at a fixed pixel position, passed as a long and
 * narrowed to int for setDividerLocation.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JSplitPane;

/**
 * Разделённая панель без рамки; dividerLocation - положение разделителя в точках.
 */
public class BGSplitPaneNoBorder
    extends JSplitPane
{
    public BGSplitPaneNoBorder( int orientation, Component first, Component second, long dividerLocation )
    {
        super( orientation, first, second );
        setBorder( BorderFactory.createEmptyBorder() );
        setDividerLocation( (int)dividerLocation );
    }
}
