/*
 * Table column with an editable flag, built by getInstance from an id, a header and a width
 * triple.
 */
package seltevo.billing.module.common.table;

import javax.swing.table.TableColumn;

/**
 * Колонка таблицы BGTable: код, заголовок, ширины (наименьшая, обычная, наибольшая; -1 - не задана), можно ли менять значения.
 */
public class BGTableColumn
    extends TableColumn
{
    private boolean editable;

    public static BGTableColumn getInstance( String id, String title, int[] widths, boolean editable, String defaultValue )
    {
        BGTableColumn column = new BGTableColumn();
        column.setIdentifier( id );
        column.setHeaderValue( title );
        column.editable = editable;
        // widths needs at least three entries; a negative entry leaves that width at the
        // TableColumn default.
        if( widths[0] >= 0 )
        {
            column.setMinWidth( widths[0] );
        }
        if( widths[2] >= 0 )
        {
            column.setMaxWidth( widths[2] );
        }
        // The preferred width is set after the bounds because TableColumn clamps it into them.
        if( widths[1] >= 0 )
        {
            column.setPreferredWidth( widths[1] );
        }
        return column;
    }

    public boolean isEditable()
    {
        return editable;
    }

    public void setEditable( boolean editable )
    {
        this.editable = editable;
    }
}
