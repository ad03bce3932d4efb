package seltevo.billing.module.common;

import javax.swing.JComboBox;

/**
 * Выпадающий список элементов типа T.
 */
public class BGComboBox<T>
    extends JComboBox<T>
{
    /**
     * A separator line among the items; its id is empty.
     */
    public static final ComboBoxItem SEPARATOR = new ComboBoxItem( "", "----------" );

    @Override
    @SuppressWarnings( "unchecked" )
    public T getSelectedItem()
    {
        return (T)super.getSelectedItem();
    }

    /**
     * Разделитель с заголовком среди элементов списка.
     */
    public static class Separator
        extends ComboBoxItem
    {
        public Separator( String title )
        {
            super( "-1", "--- " + title + " ---" );
        }
    }

    /**
     * Код выбранного элемента (ComboBoxItem или элемента с кодом) строкой; "" - ничего не выбрано.
     */
    public String getSelectedId()
    {
        Object item = super.getSelectedItem();
        if( item instanceof ComboBoxItem )
        {
            return String.valueOf( ((ComboBoxItem)item).getObject() );
        }
        return item instanceof ru.seltevo.common.model.Id ? String.valueOf( ((ru.seltevo.common.model.Id)item).getId() ) : "";
    }
}
