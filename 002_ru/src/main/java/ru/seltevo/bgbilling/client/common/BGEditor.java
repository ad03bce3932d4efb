/*
 * Card-based editor panel: forms are registered by name in a CardLayout, and the current form, the
 * edit flag and two button strips (the form's own actions and the ok/cancel pair) are kept in
 * step. Actions arrive through performAction, which routes open and close to card switching and
 * offers every other action depth-first to the AbstractBGUPanel components in the forms. show
 * switches cards without entering edit mode and turns on the per-form action strip, which open and
 * close rebuild each time. Forms must be added with addForm before they can be shown or opened.
 */
package ru.seltevo.bgbilling.client.common;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPanel;

import ru.seltevo.common.client.AbstractBGUPanel;

/**
 * Редактор из форм-карточек. Форма открывается своим performActionOpen (свойство "edit" становится
 * true) и закрывается performActionClose (false): тогда снова показывается начальная форма, а
 * редактор без начальной формы скрывается. Пока открыта форма с действием "ok", внизу видны кнопки
 * этого действия и "Отмена"; после "ok" вызываются слушатели addActionListener("ok", ...).
 * performAction ищет действие в текущей форме, затем в остальных, и во вложенных в них панелях.
 */
public class BGEditor
    extends BGUPanel
{
    private final String initialForm;
    private final CardLayout cards = new CardLayout();
    private final JPanel forms = new JPanel( cards );
    /**
     * Insertion-ordered, so performAction tries forms, and close finds the initial form, in the
     * order the forms were added.
     */
    private final Map<Component, String> names = new LinkedHashMap<>();
    /**
     * Listeners are kept per action name; the shown code reads only the "ok" entry.
     */
    private final Map<String, List<ActionListener>> listeners = new HashMap<>();
    private final JButton ok = new JButton();
    private final JPanel buttons = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
    /**
     * Stays null until the initial form is added or a form is opened or shown.
     */
    private Component current;
    private boolean edit = false;

    public BGEditor()
    {
        this( null );
    }

    /**
     * @param initialForm форма, показываемая вне редактирования
     */
    public BGEditor( String initialForm )
    {
        super( new BorderLayout() );
        this.initialForm = initialForm;

        JButton cancel = new JButton( "Отмена" );
        cancel.addActionListener( e -> close() );
        // The current form gets performAction("ok") first, then the ok listeners run in
        // registration order; closing is left to whatever handles the action.
        ok.addActionListener( e -> {
            performAction( "ok" );
            for( ActionListener listener : listeners.getOrDefault( "ok", List.of() ) )
            {
                listener.actionPerformed( new ActionEvent( this, ActionEvent.ACTION_PERFORMED, "ok" ) );
            }
        } );
        buttons.add( ok );
        buttons.add( cancel );
        // Stays hidden until open finds an "ok" action on the form.
        buttons.setVisible( false );
        add( forms, BorderLayout.CENTER );
        JPanel south = new JPanel( new BorderLayout() );
        // actions is declared further down but, as a field initializer, already exists when this
        // constructor body runs.
        south.add( actions, BorderLayout.CENTER );
        south.add( buttons, BorderLayout.EAST );
        add( south, BorderLayout.SOUTH );
    }

    @Override
    protected void jbInit()
    {
    }

    public void addForm( JComponent form )
    {
        // The component's Swing name is used as the card name that show and the initial-form check
        // match against.
        addForm( form, form.getName() );
    }

    public void addForm( JComponent form, String name )
    {
        names.put( form, name );
        forms.add( form, name );
        // Adding the form named as initial shows it immediately, whenever it is added.
        if( name != null && name.equals( initialForm ) )
        {
            current = form;
            cards.show( forms, name );
        }
    }

    public void addActionListener( String action, ActionListener listener )
    {
        // Listeners accumulate; registering the same listener twice calls it twice.
        listeners.computeIfAbsent( action, key -> new ArrayList<>() ).add( listener );
    }

    @Override
    public boolean performAction( Object source, String action, String command )
    {
        // open and close take priority and never reach the forms; for open the source must be a
        // component inside a registered form.
        if( "open".equals( action ) )
        {
            open( (Component)source );
            return true;
        }
        if( "close".equals( action ) )
        {
            close();
            return true;
        }
        // The current form is tried first, then every registered form in added order, the current
        // one included again.
        List<Component> order = new ArrayList<>();
        if( current != null )
        {
            order.add( current );
        }
        order.addAll( names.keySet() );
        for( Component form : order )
        {
            if( perform( form, source, action, command ) )
            {
                return true;
            }
        }
        // If no form handles the action, BGUPanel's own handling decides.
        return super.performAction( source, action, command );
    }

    private static boolean perform( Component component, Object source, String action, String command )
    {
        // Depth-first: a panel that handles the action stops the search, otherwise its children
        // are tried, so a nested panel inside a non-handling panel still gets the action.
        if( component instanceof AbstractBGUPanel && ((AbstractBGUPanel<?, ?>)component).performAction( source, action, command ) )
        {
            return true;
        }
        if( component instanceof Container )
        {
            for( Component child : ((Container)component).getComponents() )
            {
                if( perform( child, source, action, command ) )
                {
                    return true;
                }
            }
        }
        return false;
    }

    private void open( Component source )
    {
        Component form = source;
        // Climbs from the source to the direct child of the card panel, so a button deep inside a
        // form opens that form; a source outside the editor climbs to null and nothing happens.
        while( form != null && form.getParent() != forms )
        {
            form = form.getParent();
        }
        if( form == null )
        {
            return;
        }
        current = form;
        cards.show( forms, names.get( form ) );
        // The form's ActionMap entry "ok" decides whether the ok/cancel pair appears, and its NAME
        // becomes the ok text; e.g. an action named Save relabels ok as Save.
        Action okAction = form instanceof JComponent ? ((JComponent)form).getActionMap().get( "ok" ) : null;
        if( okAction != null )
        {
            ok.setText( (String)okAction.getValue( Action.NAME ) );
        }
        buttons.setVisible( okAction != null );
        // Undoes the hiding that close does when there is no initial form.
        setVisible( true );
        setEdit( true );
        // Runs after the ok/cancel visibility is set, because showActions reads it to keep "ok"
        // out of the strip.
        showActions();
        revalidate();
    }

    private void close()
    {
        buttons.setVisible( false );
        if( initialForm != null )
        {
            // If several forms share the initial name, the last one added becomes current.
            for( Map.Entry<Component, String> entry : names.entrySet() )
            {
                if( initialForm.equals( entry.getValue() ) )
                {
                    current = entry.getKey();
                }
            }
            cards.show( forms, initialForm );
        }
        else
        {
            // Without an initial form nothing is left to show, so the whole editor is hidden.
            setVisible( false );
        }
        setEdit( false );
        showActions();
        revalidate();
    }

    private void setEdit( boolean edit )
    {
        boolean old = this.edit;
        this.edit = edit;
        // Swing skips the event when old and new are equal, so repeated close calls notify
        // listeners only once.
        firePropertyChange( "edit", old, edit );
    }

    /**
     * Common commands get fixed positions in the strip; others sort after them, keeping the order
     * keys() returned because List.sort is stable.
     */
    private static final List<String> ORDER = List.of( "new", "edit", "delete", "refresh", "close" );

    private final JPanel actions = new JPanel( new BorderLayout() );
    /**
     * Stays false until show is first called, so open and close alone never fill the per-form
     * strip.
     */
    private boolean formActions = false;

    /**
     * Показывает форму по имени; с этого момента внизу - кнопки действий текущей формы ("left.*" слева).
     */
    public void show( String name )
    {
        for( Map.Entry<Component, String> entry : names.entrySet() )
        {
            if( entry.getValue() != null && entry.getValue().equals( name ) )
            {
                current = entry.getKey();
                cards.show( forms, name );
                buttons.setVisible( false );
                formActions = true;
                showActions();
                revalidate();
                return;
            }
        }
    }

    public Component getCurrentForm()
    {
        return current;
    }

    private void showActions()
    {
        actions.removeAll();
        // The strip is rebuilt from scratch; an ActionMap with no bindings returns null from
        // keys(), which leaves the strip empty.
        if( formActions && current instanceof JComponent form && form.getActionMap().keys() != null )
        {
            JPanel left = new JPanel( new FlowLayout( FlowLayout.LEFT ) );
            JPanel right = new JPanel( new FlowLayout( FlowLayout.RIGHT ) );
            List<String> commands = new ArrayList<>();
            for( Object key : form.getActionMap().keys() )
            {
                commands.add( String.valueOf( key ) );
            }
            commands.sort( ( a, b ) -> Integer.compare( order( a ), order( b ) ) );
            for( String command : commands )
            {
                // "ok" is left out while the ok/cancel pair is visible, so it does not appear
                // twice.
                if( !"ok".equals( command ) || !buttons.isVisible() )
                {
                    (command.startsWith( "left." ) ? left : right).add( new JButton( form.getActionMap().get( command ) ) );
                }
            }
            actions.add( left, BorderLayout.WEST );
            actions.add( right, BorderLayout.EAST );
        }
        actions.repaint();
    }

    private static int order( String command )
    {
        int index = ORDER.indexOf( command );
        // e.g. "delete" sorts at 2, while any unlisted command such as "print" sorts at 5.
        return index >= 0 ? index : ORDER.size();
    }
}
