package ru.seltevo.bgbilling.client.common;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Формы одного места, показываемые по очереди (по имени формы), и кнопки действий показанной
 * формы: "left.*" слева, остальные справа. Возврат с формы к первой форме сообщается свойством
 * "edit".
 */
public class BGEditor
    extends JPanel
{
    private static final List<String> ORDER = Arrays.asList( "new", "edit", "delete", "refresh", "ok", "close" );

    private final String firstForm;
    private final CardLayout cards = new CardLayout();
    private final JPanel forms = new JPanel( cards );
    private final JPanel buttons = new JPanel( new BorderLayout() );
    private final List<JComponent> formList = new ArrayList<>();
    private JComponent currentForm;

    public BGEditor( String firstForm )
    {
        super( new BorderLayout() );
        this.firstForm = firstForm;
        add( forms, BorderLayout.CENTER );
        add( buttons, BorderLayout.SOUTH );
    }

    public void addForm( JComponent form )
    {
        formList.add( form );
        forms.add( form, form.getName() );
    }

    public Component getCurrentForm()
    {
        return currentForm;
    }

    public void show( String name )
    {
        for( JComponent form : formList )
        {
            if( form.getName().equals( name ) )
            {
                currentForm = form;
                cards.show( forms, name );
                showButtons( form );
                return;
            }
        }
    }

    /**
     * Возврат к первой форме.
     */
    public void close()
    {
        show( firstForm );
        firePropertyChange( "edit", false, true );
    }

    private void showButtons( JComponent form )
    {
        JPanel left = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
        JPanel right = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
        Object[] keys = form.getActionMap().keys();
        List<String> commands = new ArrayList<>();
        for( Object key : keys != null ? keys : new Object[0] )
        {
            commands.add( String.valueOf( key ) );
        }
        commands.sort( ( a, b ) -> Integer.compare( order( a ), order( b ) ) );
        for( String command : commands )
        {
            Action action = form.getActionMap().get( command );
            (command.startsWith( "left." ) ? left : right).add( new JButton( action ) );
        }
        buttons.removeAll();
        buttons.add( left, BorderLayout.WEST );
        buttons.add( right, BorderLayout.EAST );
        buttons.revalidate();
        buttons.repaint();
    }

    private static int order( String command )
    {
        int index = ORDER.indexOf( command );
        return index >= 0 ? index : ORDER.size();
    }
}
