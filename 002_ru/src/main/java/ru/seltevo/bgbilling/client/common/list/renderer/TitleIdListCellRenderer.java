/*
 * List renderer that shows IdTitle items as their title followed by the id in brackets.
 */
package ru.seltevo.bgbilling.client.common.list.renderer;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import ru.seltevo.common.model.IdTitle;

/**
 * Элемент списка как "название [код]".
 */
public class TitleIdListCellRenderer
    extends DefaultListCellRenderer
{
    @Override
    public Component getListCellRendererComponent( JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus )
    {
        // Title Main with id 5 shows as Main [5]; other values go to the default renderer
        // unchanged.
        Object text = value instanceof IdTitle ? ((IdTitle)value).getTitle() + " [" + ((IdTitle)value).getId() + "]" : value;
        return super.getListCellRendererComponent( list, text, index, isSelected, cellHasFocus );
    }
}
