/*
 * Split pane with one-touch expand arrows in both constructors; the no-argument one splits side by
 * side and starts with no components.
 */
package ru.seltevo.bgbilling.client.common;

import javax.swing.JSplitPane;

/**
 * Горизонтальная разделённая панель.
 */
public class BGSplitPane
    extends JSplitPane
{
    public BGSplitPane()
    {
        super( HORIZONTAL_SPLIT );
        setOneTouchExpandable( true );
    }

    public BGSplitPane( int orientation, java.awt.Component first, java.awt.Component second )
    {
        super( orientation, first, second );
        setOneTouchExpandable( true );
    }
}
