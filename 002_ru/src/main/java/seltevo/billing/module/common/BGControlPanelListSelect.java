package seltevo.billing.module.common;

import java.awt.BorderLayout;

import javax.swing.DefaultListModel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * Панель со списком для выбора элементов.
 */
public class BGControlPanelListSelect
    extends JPanel
{
    private final DefaultListModel<ListItem> listModel = new DefaultListModel<>();
    private final JList<ListItem> list = new JList<>( listModel );

    public BGControlPanelListSelect()
    {
        super( new BorderLayout() );
        add( new JScrollPane( list ), BorderLayout.CENTER );
    }

    public JList<ListItem> getList()
    {
        return list;
    }

    public DefaultListModel<ListItem> getListModel()
    {
        return listModel;
    }
}
