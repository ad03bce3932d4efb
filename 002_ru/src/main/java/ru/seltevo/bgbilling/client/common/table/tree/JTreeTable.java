/*
 * Table that registers itself with its DefaultTreeTableModel so the model can report the selected
 * node.
 */
package ru.seltevo.bgbilling.client.common.table.tree;

import javax.swing.JTable;

/**
 * Таблица для DefaultTreeTableModel.
 */
public class JTreeTable
    extends JTable
{
    public JTreeTable( DefaultTreeTableModel<?> model )
    {
        super( model );
        model.setTable( this );
    }
}
