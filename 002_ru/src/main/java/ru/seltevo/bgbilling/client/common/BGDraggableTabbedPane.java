package ru.seltevo.bgbilling.client.common;

import javax.swing.JTabbedPane;

/**
 * Панель вкладок с ключом, под которым в настройках пользователя хранится порядок вкладок.
 */
public class BGDraggableTabbedPane
    extends JTabbedPane
{
    private String key;

    public String getKey()
    {
        return key;
    }

    public void setKey( String key )
    {
        this.key = key;
    }
}
