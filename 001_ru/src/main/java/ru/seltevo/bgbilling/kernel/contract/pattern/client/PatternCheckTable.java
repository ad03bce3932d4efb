/*
 * Table model for one catalogue tab of the contract pattern editor: a Boolean check column next to
 * a title column, shown in its own BGUTable. The owning PatternBaseTabPanel fills the rows through
 * setData and wires the mouse listener. check marks the rows whose codes a ContractPattern lists,
 * and getChecked turns the marks back into a comma list for the request attribute named by name.
 * setData must run before check, since check only touches rows already loaded.
 */
package ru.seltevo.bgbilling.kernel.contract.pattern.client;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.JScrollPane;

import org.w3c.dom.Document;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.common.BGUTable;
import ru.seltevo.bgbilling.client.common.table.renderer.HorizontalAlignmentTableCellRenderer;
import ru.seltevo.bgbilling.kernel.contract.pattern.common.bean.RowData;
import ru.seltevo.common.client.table.BGTableModel;

/**
 * Таблица справочника вкладки шаблона с отметками (двойной щелчок по отметке меняет её).
 */
class PatternCheckTable
    extends BGTableModel<RowData>
{
    /**
     * Имя справочника в ответе ShowPattern и параметра в UpdateContractPattern.
     */
    private final String name;
    private final BGUTable table;

    PatternCheckTable( PatternBaseTabPanel panel, String name )
    {
        // Appending name gives each table its own model key, for example the class name followed
        // by .labels or .modules.
        super( PatternCheckTable.class.getName() + "." + name );
        this.name = name;
        this.table = new BGUTable( this );
        panel.setMouseListener( table, 0 );
    }

    @Override
    protected void initColumns()
    {
        addColumn( "", Boolean.class, 30, 30, 30, "value", false );
        addColumn( "Название", -1, 300, -1, "title", true ).setTableCellRenderer( HorizontalAlignmentTableCellRenderer.LEFT() );
    }

    JScrollPane getScrollPane( String title )
    {
        JScrollPane result = new JScrollPane( table );
        result.setBorder( new BGTitleBorder( title ) );
        return result;
    }

    void setData( PatternBaseTabPanel panel, Document doc )
    {
        panel.setData( doc, name, this );
    }

    /**
     * Отмечает строки с кодами ids (строка "код" или "код:...").
     */
    void check( Collection<?> ids )
    {
        List<String> checked = new ArrayList<>();
        for( Object id : ids != null ? ids : List.of() )
        {
            // Only the part before the first colon counts, trimmed: entries 5:main and 7 give
            // codes 5 and 7. Null ids leave the list empty, so every row ends up unchecked.
            checked.add( String.valueOf( id ).split( ":" )[0].trim() );
        }
        for( RowData row : getRows() )
        {
            // Every row is overwritten, so marks from an earlier pattern never carry over.
            row.setValue( checked.contains( String.valueOf( row.getId() ) ) );
        }
        fireTableDataChanged();
    }

    /**
     * Коды отмеченных строк через запятую.
     */
    String getChecked()
    {
        List<String> result = new ArrayList<>();
        for( RowData row : getRows() )
        {
            if( row.getValue() )
            {
                result.add( String.valueOf( row.getId() ) );
            }
        }
        // Codes follow row order with no spaces: rows 3 and 12 checked give 3,12, and nothing
        // checked gives an empty string.
        return String.join( ",", result );
    }

    String getParameterName()
    {
        return name;
    }
}
