/*
 * Process-wide list of recently closed tab components, newest first, capped at ten.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.Component;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Недавно закрытые вкладки (не больше десяти), последняя - первой.
 */
public class ClosedTabs
{
    private static final ClosedTabs instance = new ClosedTabs();

    private final Deque<Component> tabs = new ArrayDeque<>();

    public static ClosedTabs getInstance()
    {
        return instance;
    }

    public synchronized void put( Component tab )
    {
        // Closing a tab again moves it to the front instead of adding a duplicate; an eleventh
        // entry drops the oldest.
        tabs.remove( tab );
        tabs.push( tab );
        if( tabs.size() > 10 )
        {
            tabs.removeLast();
        }
    }
}
