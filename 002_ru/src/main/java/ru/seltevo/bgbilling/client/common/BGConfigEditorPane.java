/*
 * Text pane for editing configuration text, set to a 12-point plain monospaced font so columns
 * line up.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.Font;

import javax.swing.JTextPane;

/**
 * Редактор текста конфигурации (моноширинный шрифт).
 */
public class BGConfigEditorPane
    extends JTextPane
{
    public BGConfigEditorPane()
    {
        setFont( new Font( Font.MONOSPACED, Font.PLAIN, 12 ) );
    }
}
