package ru.seltevo.common.model;

/**
 * Элемент списка: идентификатор и наименование.
 */
public class ListItem
    extends IdTitle
{
    public ListItem()
    {
    }

    public ListItem( int id, String title )
    {
        super( id, title );
    }
}
