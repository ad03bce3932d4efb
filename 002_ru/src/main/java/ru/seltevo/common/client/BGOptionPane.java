/*
 * Option pane that shows a caller's panel with its own OK and Cancel buttons in place of the
 * default option set. The dialog is created on first use and cached, so the Cancel listener and
 * the caller work on the same window.
 */
package ru.seltevo.common.client;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;

/**
 * Диалог с панелью и кнопками "OK" (options[0]) и "Отмена". Нажатие "OK" обрабатывает
 * вызывающий; "Отмена" вызывает doCancel и закрывает диалог.
 */
public class BGOptionPane
    extends JOptionPane
{
    private final String title;
    private JDialog dialog;

    public BGOptionPane( JComponent panel, String title )
    {
        super( panel, PLAIN_MESSAGE, DEFAULT_OPTION );
        this.title = title;
        JButton ok = new JButton( "OK" );
        JButton cancel = new JButton( "Отмена" );
        cancel.addActionListener( e -> {
            doCancel();
            // doCancel runs first, so a subclass can react before the dialog is hidden and
            // disposed.
            getDialog().setVisible( false );
            getDialog().dispose();
        } );
        setOptions( new Object[] { ok, cancel } );
    }

    public JDialog getDialog()
    {
        if( dialog == null )
        {
            dialog = createDialog( getRootFrame(), title );
            dialog.setResizable( true );
        }
        return dialog;
    }

    protected void doCancel()
    {
    }
}
