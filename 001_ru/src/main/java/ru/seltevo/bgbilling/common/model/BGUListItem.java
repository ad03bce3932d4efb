/*
 * An id and title list entry that also carries a selection flag. The flag is false until
 * setSelected is called.
 */
package ru.seltevo.bgbilling.common.model;

import ru.seltevo.common.model.IdTitle;

/**
 * Элемент списка с отметкой выбора.
 */
public class BGUListItem
    extends IdTitle
{
    private boolean selected;

    public BGUListItem( int id, String title )
    {
        super( id, title );
    }

    public boolean isSelected()
    {
        return selected;
    }

    public void setSelected( boolean selected )
    {
        this.selected = selected;
    }
}
