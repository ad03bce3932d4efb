/*
 * Scroll pane around a configuration editor pane that passes text and editability calls through to
 * it.
 */
package ru.seltevo.common.client;

import javax.swing.JScrollPane;

import ru.seltevo.bgbilling.client.common.BGConfigEditorPane;

/**
 * Редактор текста конфигурации с прокруткой.
 */
public class BGConfigEditor
    extends JScrollPane
{
    private final BGConfigEditorPane editor = new BGConfigEditorPane();

    public BGConfigEditor()
    {
        setViewportView( editor );
    }

    public void setText( String text )
    {
        // Moving the caret to 0 puts it at the start of the new text rather than where it was in
        // the old text.
        editor.setText( text );
        editor.setCaretPosition( 0 );
    }

    public String getText()
    {
        return editor.getText();
    }

    public void setEditable( boolean editable )
    {
        editor.setEditable( editable );
    }
}
