package ru.seltevo.bgbilling.client.common;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JCheckBox;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListCellRenderer;

import ru.seltevo.bgbilling.common.model.BGUListItem;
import ru.seltevo.common.client.list.BGUList;

/**
 * Список с отметками: щелчок по элементу отмечает его или снимает отметку.
 */
public class BGControlPanelListSelect
    extends JPanel
{
    private final BGUList<BGUListItem> list = new BGUList<>();

    public BGControlPanelListSelect()
    {
        super( new BorderLayout() );
        JCheckBox check = new JCheckBox();
        list.setCellRenderer( new ListCellRenderer<BGUListItem>()
        {
            @Override
            public Component getListCellRendererComponent( JList<? extends BGUListItem> source, BGUListItem value, int index, boolean isSelected, boolean cellHasFocus )
            {
                check.setText( value.getTitle() );
                check.setSelected( value.isSelected() );
                check.setBackground( isSelected ? source.getSelectionBackground() : source.getBackground() );
                return check;
            }
        } );
        list.addMouseListener( new MouseAdapter()
        {
            @Override
            public void mouseClicked( MouseEvent e )
            {
                int index = list.locationToIndex( e.getPoint() );
                if( index >= 0 )
                {
                    BGUListItem item = list.getModel().getElementAt( index );
                    item.setSelected( !item.isSelected() );
                    list.repaint();
                }
            }
        } );
        add( new JScrollPane( list ), BorderLayout.CENTER );
    }

    public BGUList<BGUListItem> getList()
    {
        return list;
    }

    /**
     * Коды отмеченных элементов.
     */
    public List<Integer> getSelectedIds()
    {
        List<Integer> result = new ArrayList<>();
        for( int i = 0; i < list.getModel().getSize(); i++ )
        {
            if( list.getModel().getElementAt( i ).isSelected() )
            {
                result.add( list.getModel().getElementAt( i ).getId() );
            }
        }
        return result;
    }

    /**
     * Коды всех элементов через запятую.
     */
    public String getListValues()
    {
        List<String> ids = new ArrayList<>();
        for( int i = 0; i < list.getModel().getSize(); i++ )
        {
            ids.add( String.valueOf( list.getModel().getElementAt( i ).getId() ) );
        }
        return ids.stream().collect( Collectors.joining( "," ) );
    }
}
