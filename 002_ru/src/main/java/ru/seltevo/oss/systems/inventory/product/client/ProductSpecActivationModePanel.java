/*
 * Edits a list of product activation modes in a seven-column table whose anonymous model reads and
 * writes the mode objects in place. setData loads the list, the Add and Delete buttons change it,
 * and getData returns a new list that holds the same mode objects. Because of this, edits made in
 * the table are already visible in the objects that were passed to setData.
 */
package ru.seltevo.oss.systems.inventory.product.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

import ru.seltevo.common.TimeUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.systems.inventory.product.common.bean.ProductSpecActivationMode;

/**
 * Режимы активации продукта: таблица с правкой в ячейках (даты - дд.мм.гггг), добавление и удаление режимов.
 */
class ProductSpecActivationModePanel
    extends JPanel
{
    /**
     * The column order here fixes the indexes used in getValueAt and setValueAt: 0 is the title, 1
     * and 2 are dates, 3 to 6 are integer fields, and the default branch serves column 6.
     */
    private static final String[] COLUMNS = { "Название", "С даты", "По дату", "Длительность", "Режим периода", "Режим деактивации", "Режим реактивации" };

    private final List<ProductSpecActivationMode> rows = new ArrayList<>();
    private final AbstractTableModel model = new AbstractTableModel()
    {
        @Override
        public int getRowCount()
        {
            return rows.size();
        }

        @Override
        public int getColumnCount()
        {
            return COLUMNS.length;
        }

        @Override
        public String getColumnName( int column )
        {
            return COLUMNS[column];
        }

        @Override
        public boolean isCellEditable( int row, int column )
        {
            return true;
        }

        @Override
        public Object getValueAt( int row, int column )
        {
            ProductSpecActivationMode mode = rows.get( row );
            switch( column )
            {
                case 0:
                    return mode.getTitle();
                case 1:
                    // Dates show as dd.MM.yyyy, the form that setValueAt parses back; columns 3 to
                    // 6 show the raw integers.
                    return TimeUtils.format( mode.getDateFrom(), "dd.MM.yyyy" );
                case 2:
                    return TimeUtils.format( mode.getDateTo(), "dd.MM.yyyy" );
                case 3:
                    return mode.getPeriodAmount();
                case 4:
                    return mode.getPeriodMode();
                case 5:
                    return mode.getDeactivationMode();
                default:
                    return mode.getReactivationMode();
            }
        }

        @Override
        public void setValueAt( Object value, int row, int column )
        {
            ProductSpecActivationMode mode = rows.get( row );
            String text = String.valueOf( value ).trim();
            // Parsed for every column but used only by the two date columns.
            Date date = TimeUtils.parseDate( text, "dd.MM.yyyy" );
            // Non-empty text in a date column that does not parse is dropped, with no change and
            // no update event.
            if( ( column == 1 || column == 2 ) && date == null && !text.isEmpty() )
            {
                return;
            }
            switch( column )
            {
                case 0 -> mode.setTitle( text );
                case 1 -> mode.setDateFrom( date );
                case 2 -> mode.setDateTo( date );
                // Integer columns go through Utils.parseInt with 0 as the fallback argument.
                case 3 -> mode.setPeriodAmount( Utils.parseInt( text, 0 ) );
                case 4 -> mode.setPeriodMode( Utils.parseInt( text, 0 ) );
                case 5 -> mode.setDeactivationMode( Utils.parseInt( text, 0 ) );
                default -> mode.setReactivationMode( Utils.parseInt( text, 0 ) );
            }
            fireTableRowsUpdated( row, row );
        }
    };

    ProductSpecActivationModePanel()
    {
        super( new BorderLayout() );
        JTable table = new JTable( model );
        JButton add = new JButton( "Добавить" );
        add.addActionListener( e -> {
            // A new mode is appended at the end with today as its start date, fixed period and
            // deactivation mode codes, and an empty title.
            rows.add( ProductSpecActivationMode.builder().setDateFrom( new Date() ).setPeriodMode( 111 ).setDeactivationMode( 10 ).setTitle( "" ).build() );
            model.fireTableDataChanged();
        } );
        JButton delete = new JButton( "Удалить" );
        delete.addActionListener( e -> {
            // The selected view index is used directly as a list index; this matches because the
            // table is created without a row sorter.
            if( table.getSelectedRow() >= 0 )
            {
                rows.remove( table.getSelectedRow() );
                model.fireTableDataChanged();
            }
        } );
        JPanel buttons = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
        buttons.add( add );
        buttons.add( delete );
        add( buttons, BorderLayout.NORTH );
        add( new JScrollPane( table ), BorderLayout.CENTER );
    }

    public void setData( List<ProductSpecActivationMode> list )
    {
        rows.clear();
        rows.addAll( list );
        model.fireTableDataChanged();
    }

    public List<ProductSpecActivationMode> getData()
    {
        // Copies the list but not the modes inside it.
        return new ArrayList<>( rows );
    }
}
