/*
 * Shows a modal dialog where the user types one or more contract ids and confirms or cancels. Rows
 * are stacked in a two-column grid through addField, which subclasses also call to add their own
 * rows below the id field. showDialog resets the result, blocks until a button hides the dialog,
 * then returns it; getSelected and getSingleId read the typed text afterwards.
 */
package seltevo.billing.module.admin;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

import ru.seltevo.common.Utils;
import seltevo.billing.module.common.BGDialog;

/**
 * Выбор договора: ввод кода договора (нескольких - через запятую). showDialog возвращает "ok"
 * или "cancel".
 */
public class DialogContractSelect
    extends BGDialog
{
    private final JTextField ids = new JTextField( 20 );
    protected final JPanel fields = new JPanel( new GridBagLayout() );
    /**
     * Becomes "ok" only when OK is pressed during the current showing; closing the window any
     * other way leaves "cancel".
     */
    private String result = "cancel";

    /**
     * @param single  a single contract is expected
     * @param all     any contract may be chosen
     * @param cid     the current contract, offered as the initial value when above 0
     */
    public DialogContractSelect( boolean single, boolean all, int cid )
    {
        // Modality makes setVisible(true) in showDialog block until a button hides the dialog, so
        // the result is read only after the user acts.
        setModal( true );
        setTitle( "Выберите договор" );
        // For cid 0 or below the field stays empty; cid 42 shows "42".
        if( cid > 0 )
        {
            ids.setText( String.valueOf( cid ) );
        }
        addField( "Код договора:", ids );

        JButton ok = new JButton( "OK" );
        // The result is set before hiding, so it is already in place when the blocked showDialog
        // resumes.
        ok.addActionListener( e -> {
            result = "ok";
            setVisible( false );
        } );
        JButton cancel = new JButton( "Отмена" );
        // Cancel only hides; the result stays "cancel" as set by showDialog.
        cancel.addActionListener( e -> setVisible( false ) );
        JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
        buttons.add( ok );
        buttons.add( cancel );

        getContentPane().add( fields, BorderLayout.CENTER );
        getContentPane().add( buttons, BorderLayout.SOUTH );
    }

    /**
     * Each call adds one row: the label in column 0, anchored west and not stretched, and the
     * field in column 1, stretching horizontally with weightx 1. RELATIVE gridy puts it below the
     * earlier rows, so rows appear in call order.
     */
    protected void addField( String title, java.awt.Component field )
    {
        fields.add( new JLabel( title ), new GridBagConstraints( 0, GridBagConstraints.RELATIVE, 1, 1, 0, 0, GridBagConstraints.WEST,
                                                                 GridBagConstraints.NONE, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
        fields.add( field, new GridBagConstraints( 1, GridBagConstraints.RELATIVE, 1, 1, 1, 0, GridBagConstraints.WEST,
                                                   GridBagConstraints.HORIZONTAL, new Insets( 5, 5, 0, 5 ), 0, 0 ) );
    }

    public String showDialog()
    {
        // The reset matters when the dialog is reused: after an earlier OK, closing the next
        // showing without OK must still return "cancel".
        result = "cancel";
        // Packing here sizes the dialog to every row, including rows a subclass constructor added
        // after super.
        pack();
        setLocationRelativeTo( JOptionPane.getRootFrame() );
        setVisible( true );
        return result;
    }

    /**
     * Entered contract ids.
     */
    public String[] getSelected()
    {
        // Utils.toList splits the text, and the array keeps its order.
        return Utils.toList( ids.getText() ).toArray( new String[0] );
    }

    /**
     * The first entered id, or null.
     */
    public String getSingleId()
    {
        String[] selected = getSelected();
        // Empty input gives null.
        return selected.length > 0 ? selected[0] : null;
    }
}
