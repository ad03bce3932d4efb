package ru.seltevo.bgbilling.client.common;

import javax.swing.JToolBar;

/**
 * Панель инструментов, закреплённая на месте.
 */
public class BGToolBar
    extends JToolBar
{
    public BGToolBar()
    {
        setFloatable( false );
    }

    /**
     * @param compact кнопки без рамок
     */
    public BGToolBar( boolean compact )
    {
        this();
        setRollover( compact );
    }
}
