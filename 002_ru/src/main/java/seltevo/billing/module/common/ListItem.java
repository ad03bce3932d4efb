package seltevo.billing.module.common;

import java.util.HashMap;
import java.util.Map;

/**
 * Элемент списка: наименование, отметка выбора и атрибуты (id и прочие из XML).
 */
public class ListItem
{
    private String title;
    private boolean selected;
    private final Map<String, Object> attributes = new HashMap<>();

    public ListItem( String title )
    {
        this( title, false );
    }

    public ListItem( String title, boolean selected )
    {
        this.title = title;
        this.selected = selected;
    }

    public Object getAttribute( String name )
    {
        return attributes.get( name );
    }

    public void setAttribute( String name, Object value )
    {
        attributes.put( name, value );
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setSelected( boolean selected )
    {
        this.selected = selected;
    }

    @Override
    public String toString()
    {
        return title;
    }

    /**
     * Название для показа.
     */
    public String getGuiTitle()
    {
        return title;
    }

    /**
     * Текст элемента - его название.
     */
    public String getText()
    {
        return title;
    }

    /**
     * Новый элемент с пустым названием.
     */
    public ListItem()
    {
        this( "" );
    }
}
