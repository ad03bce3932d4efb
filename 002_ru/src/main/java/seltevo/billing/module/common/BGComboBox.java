package seltevo.billing.module.common;

import javax.swing.JComboBox;

/**
 * Выпадающий список элементов типа T.
 */
public class BGComboBox<T>
    extends JComboBox<T>
{
    /**
     * A separator line among the items; it is never a ComboBoxItem.
     */
    public static final Object SEPARATOR = new Object()
    {
        @Override
        public String toString()
        {
            return "----------";
        }
    };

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
}
