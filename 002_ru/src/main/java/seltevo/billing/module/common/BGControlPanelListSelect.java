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

    /**
     * Выделяет элементы с кодами (атрибут id) из строки через запятую.
     */
    public void setListValues( String values )
    {
        ru.seltevo.bgbilling.client.util.ClientUtils.setListSelection( list, values );
    }

    /**
     * Коды (атрибут id) выделенных элементов через запятую.
     */
    public String getListValues()
    {
        java.util.List<Object> ids = new java.util.ArrayList<>();
        for( ListItem item : list.getSelectedValuesList() )
        {
            ids.add( item.getAttribute( "id" ) );
        }
        return ru.seltevo.common.Utils.toString( ids );
    }
}
