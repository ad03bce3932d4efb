package ru.seltevo.bgbilling.client.common;

import javax.swing.JTextField;

/**
 * Поле редактора, растягиваемое по ширине формы.
 */
public class EditorTextField
    extends JTextField
{
    public boolean toHorizontal()
    {
        return true;
    }
}
