/*
 * File chooser that keeps the component passed at construction, returned by getParentComponent for
 * positioning its dialogs.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.Component;

import javax.swing.JFileChooser;

/**
 * Выбор файла; диалог открывается над окном компонента.
 */
public class BGFileChooser
    extends JFileChooser
{
    private final Component parent;

    public BGFileChooser( Component parent )
    {
        this.parent = parent;
    }

    public Component getParentComponent()
    {
        return parent;
    }
}
