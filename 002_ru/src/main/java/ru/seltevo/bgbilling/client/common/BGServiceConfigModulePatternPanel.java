package ru.seltevo.bgbilling.client.common;

import java.awt.BorderLayout;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

/**
 * Конфигурация в виде таблицы "параметр - значение": строки вида key=value; прочие строки
 * (комментарии, пустые) остаются как есть в колонке параметра.
 */
public class BGServiceConfigModulePatternPanel
    extends JPanel
{
    private final DefaultTableModel model = new DefaultTableModel( new Object[] { "Параметр", "Значение" }, 0 );

    public BGServiceConfigModulePatternPanel()
    {
        super( new BorderLayout() );
        add( new JScrollPane( new JTable( model ) ), BorderLayout.CENTER );
    }

    /**
     * The table is built from the configuration text alone, so nothing is loaded for the module.
     */
    public void init( String module, int moduleId )
    {
    }

    public void setDataPatternTable( String text )
    {
        model.setRowCount( 0 );
        for( String line : text.split( "\r?\n", -1 ) )
        {
            int pos = line.indexOf( '=' );
            boolean pair = pos > 0 && !line.trim().startsWith( "#" );
            model.addRow( pair ? new Object[] { line.substring( 0, pos ), line.substring( pos + 1 ) } : new Object[] { line, null } );
        }
    }

    public String getTextConfig()
    {
        StringBuilder result = new StringBuilder();
        for( int i = 0; i < model.getRowCount(); i++ )
        {
            if( i > 0 )
            {
                result.append( '\n' );
            }
            Object key = model.getValueAt( i, 0 );
            Object value = model.getValueAt( i, 1 );
            result.append( key == null ? "" : key );
            if( value != null )
            {
                result.append( '=' ).append( value );
            }
        }
        return result.toString();
    }
}
