package seltevo.billing.module.common;

import javax.swing.JTabbedPane;

/**
 * Панель вкладок.
 */
public class BGTabbedPane
    extends JTabbedPane
{
}
