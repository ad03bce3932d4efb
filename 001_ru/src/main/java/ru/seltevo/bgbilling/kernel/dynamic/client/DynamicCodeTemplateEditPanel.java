/*
 * Inline editor for a custom code template that takes the place of the parent's template table.
 * fillPanelEditor loads a template, or a new one, and hides the table; save copies the fields back
 * and sends the object through the parent's service; close shows the table again. The edited
 * object is held between those calls, so save needs an earlier fillPanelEditor.
 */
package ru.seltevo.bgbilling.kernel.dynamic.client;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import ru.seltevo.bgbilling.client.common.BGTitleBorder;
import ru.seltevo.bgbilling.client.util.ClientUtils;
import ru.seltevo.bgbilling.kernel.dynamic.common.templates.CustomTemplate;
import seltevo.billing.module.common.BSHEditor;

/**
 * Редактор пользовательского шаблона на месте списка шаблонов.
 */
public class DynamicCodeTemplateEditPanel
    extends JPanel
{
    private final DynamicCodeTemplatePanel parent;
    private final JTextField title = new JTextField();
    private final JTextField comment = new JTextField();
    private final JTextField extension = new JTextField( 8 );
    private final BSHEditor data = new BSHEditor();
    /**
     * Changed in place by save before it is sent, so a failed save still leaves the new values in
     * this object.
     */
    private CustomTemplate template;

    public DynamicCodeTemplateEditPanel( DynamicCodeTemplatePanel parent )
    {
        super( new BorderLayout() );
        this.parent = parent;
        setBorder( new BGTitleBorder( " Шаблон " ) );

        JPanel fields = new JPanel( new GridBagLayout() );
        addField( fields, 0, "Название:", title );
        addField( fields, 1, "Комментарий:", comment );
        addField( fields, 2, "Расширение (java, xml...; пусто - папка):", extension );
        add( fields, BorderLayout.NORTH );
        add( data, BorderLayout.CENTER );

        JButton save = new JButton( "Сохранить" );
        JButton cancel = new JButton( "Отмена" );
        save.addActionListener( e -> save() );
        cancel.addActionListener( e -> close() );
        JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
        buttons.add( save );
        buttons.add( cancel );
        add( buttons, BorderLayout.SOUTH );
    }

    private static void addField( JPanel panel, int row, String label, JTextField field )
    {
        panel.add( new JLabel( label ), new GridBagConstraints( 0, row, 1, 1, 0, 0, GridBagConstraints.WEST, GridBagConstraints.NONE,
                                                               new Insets( 3, 3, 3, 3 ), 0, 0 ) );
        panel.add( field, new GridBagConstraints( 1, row, 1, 1, 1, 0, GridBagConstraints.WEST, GridBagConstraints.HORIZONTAL,
                                                  new Insets( 3, 3, 3, 3 ), 0, 0 ) );
    }

    /**
     * Открывает шаблон (null - новый) вместо списка.
     */
    public void fillPanelEditor( CustomTemplate template )
    {
        // null becomes a fresh CustomTemplate, so save always has an object to fill.
        this.template = template != null ? template : new CustomTemplate();
        title.setText( this.template.getTitle() );
        comment.setText( this.template.getComment() );
        extension.setText( this.template.getExtension() );
        data.setText( this.template.getData() );
        // The table and this panel share one place in the parent: only one is visible at a time.
        parent.getTablePanel().setVisible( false );
        setVisible( true );
    }

    private void save()
    {
        // Only the title is required; title and comment are stored as typed, the extension
        // trimmed, so spaces alone mean an empty extension (a folder).
        if( title.getText().isBlank() )
        {
            ClientUtils.showErrorMessageDialog( "Введите название шаблона" );
            return;
        }
        template.setTitle( title.getText() );
        template.setComment( comment.getText() );
        template.setExtension( extension.getText().trim() );
        template.setData( data.getText() );
        try
        {
            parent.dynCodeService.updateTemplate( template );
        }
        catch( Exception e )
        {
            // On failure the editor stays open with the user's input for another try.
            ClientUtils.showErrorMessageDialog( e );
            return;
        }
        // close comes first so the table is visible again before it reloads with the saved
        // template.
        close();
        parent.performAction( "refresh" );
    }

    private void close()
    {
        setVisible( false );
        parent.getTablePanel().setVisible( true );
    }
}
