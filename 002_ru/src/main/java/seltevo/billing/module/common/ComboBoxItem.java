package seltevo.billing.module.common;

/**
 * Элемент выпадающего списка: код (строкой) и наименование.
 */
public class ComboBoxItem
{
    private final Object object;
    private final String title;

    public ComboBoxItem( String id, String title )
    {
        this.object = id;
        this.title = title;
    }

    public ComboBoxItem( int id, String title )
    {
        this( String.valueOf( id ), title );
    }

    /**
     * The id, always a String.
     */
    public Object getObject()
    {
        return object;
    }

    @Override
    public String toString()
    {
        return title;
    }

    private final java.util.Map<String, Object> attributes = new java.util.HashMap<>();

    /**
     * Дополнительное свойство элемента или null.
     */
    public Object get( String key )
    {
        return attributes.get( key );
    }
}
