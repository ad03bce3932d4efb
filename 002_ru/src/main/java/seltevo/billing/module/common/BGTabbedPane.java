package seltevo.billing.module.common;

import javax.swing.JTabbedPane;

/**
 * Вкладки панелей клиента.
 */
public class BGTabbedPane
    extends JTabbedPane
{

}
