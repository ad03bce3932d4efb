/*
 * Text field that can paint a prompt over its empty content while it has no focus. setPromptText
 * stores the text and its style and adds a focus listener that repaints on each focus change.
 * paintComponent then draws the prompt after normal painting whenever isNotPromtText returns
 * false.
 */
package ru.seltevo.bgbilling.client.common;

import javax.swing.JTextField;

/**
 * Текстовое поле.
 */
public class BGTextField
    extends JTextField
{
    public BGTextField()
    {
    }

    public BGTextField( int columns )
    {
        super( columns );
    }

    private String promptText;
    private boolean promptItalic;
    private boolean promptGray;

    /**
     * Подсказка, которая видна в пустом поле без фокуса.
     */
    public void setPromptText( String promptText, boolean italic, boolean gray )
    {
        this.promptText = promptText;
        this.promptItalic = italic;
        this.promptGray = gray;
        // Each call registers a further listener; the listeners only repaint.
        addFocusListener( new java.awt.event.FocusAdapter()
        {
            @Override
            public void focusGained( java.awt.event.FocusEvent e )
            {
                repaint();
            }

            @Override
            public void focusLost( java.awt.event.FocusEvent e )
            {
                repaint();
            }
        } );
        repaint();
    }

    /**
     * false, пока в поле видна подсказка.
     */
    public boolean isNotPromtText()
    {
        // True when no prompt is set, while the field has focus, or once any text is present; e.g.
        // an empty, unfocused field with a prompt gives false.
        return promptText == null || hasFocus() || getText().length() > 0;
    }

    @Override
    protected void paintComponent( java.awt.Graphics g )
    {
        super.paintComponent( g );
        if( !isNotPromtText() )
        {
            java.awt.Insets insets = getInsets();
            g.setColor( promptGray ? java.awt.Color.GRAY : getForeground() );
            g.setFont( promptItalic ? getFont().deriveFont( java.awt.Font.ITALIC ) : getFont() );
            // The baseline sits near the vertical centre: half the height plus half the ascent,
            // raised by 2 pixels; e.g. height 24 and ascent 12 give y = 12 + 6 - 2 = 16.
            g.drawString( promptText, insets.left + 2, getHeight() / 2 + g.getFontMetrics().getAscent() / 2 - 2 );
        }
    }
}
