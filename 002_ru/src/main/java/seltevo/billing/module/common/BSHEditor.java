/*
 * Code editor panel around a monospaced text pane in a scroll pane; callers address text by line
 * and column, which offset turns into document offsets through the root element, whose children
 * are the lines.
 */
package seltevo.billing.module.common;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultHighlighter;
import javax.swing.text.Element;

/**
 * Редактор кода: текст моноширинным шрифтом, подсветка строк и выделение по строке и столбцу (с 1).
 */
public class BSHEditor
    extends JPanel
{
    private final JTextPane textPane = new JTextPane();

    public BSHEditor()
    {
        super( new BorderLayout() );
        textPane.setFont( new Font( Font.MONOSPACED, Font.PLAIN, 13 ) );
        add( new JScrollPane( textPane ), BorderLayout.CENTER );
    }

    public JTextPane getTextPane()
    {
        return textPane;
    }

    public String getText()
    {
        return textPane.getText();
    }

    public void setText( String text )
    {
        textPane.setText( text );
        // Moving the caret to 0 scrolls the view to the first line after loading new text.
        textPane.setCaretPosition( 0 );
    }

    @Override
    public boolean hasFocus()
    {
        // The panel reports the focus of its text pane, which is the component that takes focus.
        return textPane.hasFocus();
    }

    public void removeAllHighlights()
    {
        textPane.getHighlighter().removeAllHighlights();
    }

    public void addHighlightLine( int line, Color color )
        throws BadLocationException
    {
        Element root = textPane.getDocument().getDefaultRootElement();
        // Lines outside 1 to the line count are ignored without an error.
        if( line < 1 || line > root.getElementCount() )
        {
            return;
        }
        Element element = root.getElement( line - 1 );
        // The range runs to the element end, so the highlight includes the line break.
        textPane.getHighlighter().addHighlight( element.getStartOffset(), element.getEndOffset(),
                                                new DefaultHighlighter.DefaultHighlightPainter( color ) );
    }

    /**
     * Выделение от строки line1, столбца column1 до строки line2, столбца column2.
     */
    public void select( int line1, int column1, int line2, int column2 )
    {
        int start = offset( line1, column1 );
        int end = offset( line2, column2 );
        // An unknown line gives -1 and stops the selection; an end before the start is also
        // ignored.
        if( start >= 0 && end >= start )
        {
            textPane.requestFocusInWindow();
            textPane.select( start, end );
        }
    }

    private int offset( int line, int column )
    {
        Element root = textPane.getDocument().getDefaultRootElement();
        if( line < 1 || line > root.getElementCount() )
        {
            return -1;
        }
        Element element = root.getElement( line - 1 );
        // The column is clamped into the line: for a line abcde starting at offset 10 (end offset
        // 16), column 3 gives 12, column 0 gives 10 and column 99 gives 15, the offset of the line
        // break.
        return Math.min( element.getStartOffset() + Math.max( column - 1, 0 ), element.getEndOffset() - 1 );
    }
}
