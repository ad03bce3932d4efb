/*
 * Check list of Id items. Its marks are a set of ids, kept apart from the JList selection; mouse
 * clicks toggle them and one shared checkbox renderer draws them. setData resets the marks, and
 * getSelectedIds reads them back in list order.
 */
package ru.seltevo.common.client.list;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultListModel;
import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.ListCellRenderer;

import ru.seltevo.common.model.Id;

/**
 * Список элементов с кодом и отметками: щелчок отмечает элемент или снимает отметку.
 */
public class BGUCheckList<T extends Id>
    extends JList<T>
{
    private final DefaultListModel<T> model = new DefaultListModel<>();
    /**
     * Marks are keyed by id, so items that share an id are checked and unchecked together.
     */
    private final Set<Integer> checked = new HashSet<>();

    public BGUCheckList()
    {
        setModel( model );
        JCheckBox box = new JCheckBox();
        setCellRenderer( (ListCellRenderer<T>)( list, value, index, selected, focus ) -> {
            box.setText( String.valueOf( value ) );
            box.setSelected( checked.contains( value.getId() ) );
            // The single checkbox is reused for every cell. It is opaque only for a selected cell,
            // so the selection background shows only there.
            box.setOpaque( selected );
            box.setBackground( list.getSelectionBackground() );
            return (Component)box;
        } );
        addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseClicked( MouseEvent e )
            {
                int index = locationToIndex( e.getPoint() );
                // locationToIndex gives the nearest cell, and -1 only for an empty list. remove
                // returns false for an unmarked id, which is then added, so each click toggles the
                // mark.
                if( index >= 0 && !checked.remove( model.get( index ).getId() ) )
                {
                    checked.add( model.get( index ).getId() );
                }
                repaint();
            }
        } );
    }

    /**
     * Новые элементы, отметки снимаются.
     */
    public void setData( List<T> data )
    {
        model.clear();
        // Marks are cleared too, so an id checked in the old data is not already checked when it
        // shows up again.
        checked.clear();
        data.forEach( model::addElement );
    }

    /**
     * Коды отмеченных элементов в порядке списка.
     */
    public List<Integer> getSelectedIds()
    {
        List<Integer> result = new ArrayList<>();
        for( int i = 0; i < model.size(); i++ )
        {
            // Example: items with ids 3, 7 and 9, clicked on 7 and then on 3, give [3, 7].
            if( checked.contains( model.get( i ).getId() ) )
            {
                result.add( model.get( i ).getId() );
            }
        }
        return result;
    }
}
