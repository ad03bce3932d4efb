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
}
