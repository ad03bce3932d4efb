/*
 * Shows a scrollable list in which each item is drawn as a checkbox. A click on a row flips that
 * item's own selected flag, which is separate from the JList selection. One checkbox component
 * paints every row, its state copied from the item on each call. Each toggle fires "itemChange"
 * carrying the item, and getListValues reads the id attributes of the flagged items back as one
 * string.
 */
package seltevo.billing.module.common;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

/**
 * Панель со списком для выбора элементов: у каждого элемента флажок (ListItem.isSelected), щелчок по нему меняет флажок
 * и сообщает свойство "itemChange".
 */
public class BGControlPanelListSelect
    extends JPanel
{
    private final JList<ListItem> list = new JList<>( new DefaultListModel<>() );

    public BGControlPanelListSelect()
    {
        super( new BorderLayout() );
        add( new JScrollPane( list ), BorderLayout.CENTER );
        // One checkbox is the stamp for all rows, so the renderer must reset its text, check state
        // and colours on every call, or the previous row's values would show.
        JCheckBox box = new JCheckBox();
        list.setCellRenderer( new ListCellRenderer<ListItem>()
        {
            @Override
            public Component getListCellRendererComponent( JList<? extends ListItem> source, ListItem value, int index, boolean isSelected, boolean cellHasFocus )
            {
                box.setText( value != null ? value.toString() : "" );
                // A null value renders unchecked with empty text.
                box.setSelected( value != null && value.isSelected() );
                // Highlight colours follow the JList selection, not the checkbox flag.
                box.setBackground( isSelected ? source.getSelectionBackground() : source.getBackground() );
                box.setForeground( isSelected ? source.getSelectionForeground() : source.getForeground() );
                return box;
            }
        } );
        list.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseClicked( MouseEvent e )
            {
                // locationToIndex returns the nearest row even for a click below the last one; the
                // bounds check keeps such clicks from toggling the last item.
                int index = list.locationToIndex( e.getPoint() );
                if( index >= 0 && list.getCellBounds( index, index ).contains( e.getPoint() ) )
                {
                    ListItem item = list.getModel().getElementAt( index );
                    // The flag lives in the ListItem itself, and the model fires no event for it,
                    // so repaint is needed to show the change.
                    item.setSelected( !item.isSelected() );
                    list.repaint();
                    // The old value is null, so the event fires on every click, even on the same
                    // item twice.
                    firePropertyChange( "itemChange", null, item );
                }
            }
        } );
    }

    /**
     * @param selectAll - не используется
     */
    public BGControlPanelListSelect( boolean selectAll )
    {
        this();
    }

    /**
     * Обычный размер списка (0 - не задан).
     */
    public BGControlPanelListSelect( int width, int height )
    {
        this();
        // Both sizes must be positive; otherwise the default size stays.
        if( width > 0 && height > 0 )
        {
            setPreferredSize( new Dimension( width, height ) );
        }
    }

    public JList<ListItem> getList()
    {
        return list;
    }

    /**
     * Модель списка; заменённая через getList().setModel - тоже.
     */
    public DefaultListModel<ListItem> getListModel()
    {
        // The cast works only while the model is a DefaultListModel, like the one set at
        // construction.
        return (DefaultListModel<ListItem>)list.getModel();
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
        // Collects the id attribute of each flagged item in list order, skipping null entries;
        // Utils.toString joins them into one string.
        java.util.List<Object> ids = new java.util.ArrayList<>();
        for( int i = 0; i < list.getModel().getSize(); i++ )
        {
            ListItem item = list.getModel().getElementAt( i );
            if( item != null && item.isSelected() )
            {
                ids.add( item.getAttribute( "id" ) );
            }
        }
        return ru.seltevo.common.Utils.toString( ids );
    }

    /**
     * Обычная ширина списка (0 - не задана).
     */
    public BGControlPanelListSelect( int width )
    {
        this();
        if( width > 0 )
        {
            // Keeps the preferred height the panel reports at this point and overrides only the
            // width; a width of 0 or below leaves the default.
            setPreferredSize( new Dimension( width, getPreferredSize().height ) );
        }
    }
}
