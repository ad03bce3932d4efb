/*
 * Panel with an editable path field and a button that opens a file chooser; the chosen path is
 * written back into the field, and getSelectedFile reads whatever the field holds, typed or
 * chosen.
 */
package seltevo.billing.module.common;

import java.awt.BorderLayout;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Путь к файлу: поле ввода и кнопка выбора файла.
 */
public class BGSelectFilePanel
    extends JPanel
{
    private final JTextField path = new JTextField();

    public BGSelectFilePanel()
    {
        super( new BorderLayout( 3, 0 ) );
        JButton choose = new JButton( "..." );
        choose.addActionListener( e -> {
            // The chooser opens at the current path; with an empty field it gets null and starts
            // in its default directory.
            JFileChooser chooser = new JFileChooser( getSelectedFile() );
            // The filter is optional and is read at click time, so setFileFilter may be called any
            // time before the click.
            if( filter != null )
            {
                chooser.setFileFilter( filter );
            }
            // Cancelling or closing the chooser leaves the field text as it was.
            if( chooser.showDialog( this, "Выбрать" ) == JFileChooser.APPROVE_OPTION )
            {
                path.setText( chooser.getSelectedFile().getPath() );
            }
        } );
        add( path, BorderLayout.CENTER );
        add( choose, BorderLayout.EAST );
    }

    /**
     * Файл по введённому пути или null, если путь пуст.
     */
    public File getSelectedFile()
    {
        String text = path.getText().trim();
        return text.isEmpty() ? null : new File( text );
    }

    private javax.swing.filechooser.FileNameExtensionFilter filter;

    /**
     * Выбор только файлов с расширением extension.
     */
    public void setFileFilter( String extension, String description )
    {
        filter = new javax.swing.filechooser.FileNameExtensionFilter( description, extension );
    }
}
