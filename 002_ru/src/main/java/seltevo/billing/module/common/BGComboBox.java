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
     * Код выбранного элемента (ComboBoxItem) или null.
     */
    public String getSelectedId()
    {
        Object item = super.getSelectedItem();
        return item instanceof ComboBoxItem ? String.valueOf( ((ComboBoxItem)item).getObject() ) : null;
    }
}
