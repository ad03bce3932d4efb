/*
 * Shows an EntityAttributesTableModel and hands itself to the model, which needs the table to map
 * the selected view row back to its data.
 */
package ru.seltevo.oss.kernel.entity.client.table;

import java.util.function.Supplier;

import javax.swing.JTable;

import ru.seltevo.bgbilling.client.common.ClientContext;

/**
 * Таблица атрибутов сущности.
 */
public class EntityAttributesTable
    extends JTable
{
    /**
     * Контекст нужен редакторам значений, таблица его не хранит.
     */
    public EntityAttributesTable( EntityAttributesTableModel model, Supplier<ClientContext> context )
    {
        super( model );
        // Until this link exists, the model's getSelectedRow returns null.
        model.setTable( this );
        getColumnModel().getColumn( 0 ).setPreferredWidth( 200 );
        getColumnModel().getColumn( 1 ).setPreferredWidth( 400 );
    }
}
