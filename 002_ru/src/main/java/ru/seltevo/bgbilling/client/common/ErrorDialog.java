/*
 * Shows a modal error box with the message above a scrollable, read-only text area of 15 rows by
 * 70 columns holding the trace.
 */
package ru.seltevo.bgbilling.client.common;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Диалог ошибки: сообщение и стек вызовов.
 */
public class ErrorDialog
{
    private final String trace;
    private final String message;

    public ErrorDialog( String trace, String message )
    {
        this.trace = trace;
        this.message = message;
    }

    public void showDialog()
    {
        JTextArea area = new JTextArea( trace, 15, 70 );
        area.setEditable( false );
        // Keeps the view at the start of the trace when the dialog opens.
        area.setCaretPosition( 0 );
        JOptionPane.showMessageDialog( JOptionPane.getRootFrame(), new Object[] { message, new JScrollPane( area ) },
                                       "Ошибка", JOptionPane.ERROR_MESSAGE );
    }
}
