package ru.seltevo.common.client;

import java.awt.Container;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Icon;
import javax.swing.JPanel;
import javax.swing.KeyStroke;

import ru.seltevo.bgbilling.client.util.ClientUtils;

/**
 * Базовая панель клиента с контекстом {@code C}. Действия панели (initActions) создаются в
 * конструкторе и регистрируются в её ActionMap по имени команды; интерфейс (jbInit) строится
 * один раз - явным вызовом build() или при первом добавлении панели в окно.
 */
public abstract class AbstractBGUPanel<C, P extends AbstractBGUPanel<C, P>>
    extends JPanel
{
    private C context;
    private boolean built = false;

    public AbstractBGUPanel()
    {
        this( null, null );
    }

    public AbstractBGUPanel( C context )
    {
        this( null, context );
    }

    public AbstractBGUPanel( LayoutManager layout )
    {
        this( layout, null );
    }

    public AbstractBGUPanel( LayoutManager layout, C context )
    {
        super( layout != null ? layout : new java.awt.FlowLayout() );
        this.context = context;
        init();
    }

    protected void init()
    {
        initActions();
    }

    protected void initActions()
    {
    }

    protected abstract void jbInit()
        throws Exception;

    /**
     * Runs jbInit once, with the panel's context prepared by beforeAsyncJbInit.
     */
    protected void build()
    {
        if( built )
        {
            return;
        }
        built = true;
        beforeAsyncJbInit( getContext() );
        try
        {
            jbInit();
        }
        catch( Exception e )
        {
            processException( e );
        }
        finally
        {
            afterAsyncJbInit();
        }
        revalidate();
    }

    @SuppressWarnings( "unchecked" )
    protected Future<P> buildAsync()
    {
        build();
        return CompletableFuture.completedFuture( (P)this );
    }

    protected void beforeAsyncJbInit( C initContext )
    {
    }

    protected void afterAsyncJbInit()
    {
    }

    /**
     * A panel that nothing has built or laid out yet is built when it is first added to a window.
     */
    @Override
    public void addNotify()
    {
        super.addNotify();
        if( !built && getComponentCount() == 0 )
        {
            build();
        }
    }

    protected void shownNotify()
    {
    }

    protected void processException( Throwable ex )
    {
        ClientUtils.showErrorMessageDialog( ex );
    }

    /**
     * Called for every action created by the panel.
     */
    protected void initAction( DefaultAction action, String command, KeyStroke stroke )
    {
    }

    /**
     * The panel's own context; else that of the nearest AbstractBGUPanel parent, or what
     * innerGetContext finds for a parent (and at last for null).
     */
    @SuppressWarnings( "unchecked" )
    public C getContext()
    {
        if( context != null )
        {
            return context;
        }
        for( Container parent = getParent(); parent != null; parent = parent.getParent() )
        {
            if( parent instanceof AbstractBGUPanel )
            {
                return ((AbstractBGUPanel<C, ?>)parent).getContext();
            }
            C result = innerGetContext( parent );
            if( result != null )
            {
                return result;
            }
        }
        return innerGetContext( null );
    }

    protected C innerGetContext( Container parent )
    {
        return null;
    }

    public boolean performAction( String action )
    {
        return performAction( this, action, action );
    }

    public boolean performAction( String action, String command )
    {
        return performAction( this, action, command );
    }

    /**
     * Runs the action registered under the name; false if there is none.
     */
    public boolean performAction( Object source, String action, String command )
    {
        Action result = getActionMap().get( action );
        if( result == null )
        {
            return false;
        }
        result.actionPerformed( new ActionEvent( source, ActionEvent.ACTION_PERFORMED, command ) );
        return true;
    }

    /**
     * Действие панели. Регистрируется в ActionMap панели под своей командой; исключения
     * actionPerformedImpl передаются в processException.
     */
    public abstract class DefaultAction
        extends AbstractAction
    {
        public DefaultAction( String command, String name )
        {
            this( AbstractBGUPanel.this, command, name, (KeyStroke)null );
        }

        public DefaultAction( String command, String name, Icon icon )
        {
            this( AbstractBGUPanel.this, command, name, icon );
        }

        public DefaultAction( String command, String name, KeyStroke stroke )
        {
            this( AbstractBGUPanel.this, command, name, stroke );
        }

        public DefaultAction( AbstractBGUPanel<?, ?> panel, String command, String name )
        {
            this( panel, command, name, (KeyStroke)null );
        }

        public DefaultAction( AbstractBGUPanel<?, ?> panel, String command, String name, Icon icon )
        {
            super( name, icon );
            register( panel, command, null );
        }

        public DefaultAction( AbstractBGUPanel<?, ?> panel, String command, String name, KeyStroke stroke )
        {
            super( name );
            register( panel, command, stroke );
        }

        private void register( AbstractBGUPanel<?, ?> panel, String command, KeyStroke stroke )
        {
            putValue( ACTION_COMMAND_KEY, command );
            if( stroke != null )
            {
                putValue( ACCELERATOR_KEY, stroke );
                panel.getInputMap( WHEN_ANCESTOR_OF_FOCUSED_COMPONENT ).put( stroke, command );
            }
            panel.getActionMap().put( command, this );
            initAction( this, command, stroke );
        }

        @Override
        public void actionPerformed( ActionEvent e )
        {
            try
            {
                actionPerformedImpl( e );
            }
            catch( Exception ex )
            {
                processException( ex );
            }
        }

        public abstract void actionPerformedImpl( ActionEvent e )
            throws Exception;

        /**
         * Выполняет действие с его командой.
         */
        public void perform()
        {
            actionPerformed( new ActionEvent( AbstractBGUPanel.this, ActionEvent.ACTION_PERFORMED, (String)getValue( ACTION_COMMAND_KEY ) ) );
        }
    }

    /**
     * Действие контекстного меню.
     */
    public abstract class MenuAction
        extends DefaultAction
    {
        public MenuAction( String command, String name, Icon icon )
        {
            super( command, name, icon );
        }
    }

    /**
     * Обработчик действия, который может бросить исключение.
     */
    public interface ActionHandler
    {
        void actionPerformed( ActionEvent e )
            throws Exception;
    }

    /**
     * Действие с обработчиком-лямбдой.
     */
    public class BGDefaultAction
        extends DefaultAction
    {
        private final ActionHandler handler;

        public BGDefaultAction( String command, String name, ActionHandler handler )
        {
            super( command, name );
            this.handler = handler;
        }

        @Override
        public void actionPerformedImpl( ActionEvent e )
            throws Exception
        {
            handler.actionPerformed( e );
        }
    }

    public class BGActionRefresh
        extends BGDefaultAction
    {
        public BGActionRefresh( ActionHandler handler )
        {
            super( "refresh", "Обновить", handler );
        }
    }

    public class BGActionNew
        extends BGDefaultAction
    {
        public BGActionNew( ActionHandler handler )
        {
            super( "new", "Новый", handler );
        }
    }

    public class BGActionEdit
        extends BGDefaultAction
    {
        public BGActionEdit( ActionHandler handler )
        {
            super( "edit", "Редактировать", handler );
        }
    }

    public class BGActionDelete
        extends BGDefaultAction
    {
        public BGActionDelete( ActionHandler handler )
        {
            super( "delete", "Удалить", handler );
        }
    }

    /**
     * Открывает панель как форму редактора, в котором она лежит: ближайшей родительской панели,
     * принявшей действие "open".
     */
    public void performActionOpen()
    {
        performParentAction( "open" );
    }

    /**
     * Закрывает форму редактора, в котором лежит панель (действие "close" родителя).
     */
    public void performActionClose()
    {
        performParentAction( "close" );
    }

    private void performParentAction( String action )
    {
        for( Container parent = getParent(); parent != null; parent = parent.getParent() )
        {
            if( parent instanceof AbstractBGUPanel && ((AbstractBGUPanel<?, ?>)parent).performAction( this, action, action ) )
            {
                return;
            }
        }
    }

    /**
     * Действие возврата из панели: закрывает форму редактора, в котором она лежит.
     */
    public Action getParentAction()
    {
        return new AbstractAction()
        {
            @Override
            public void actionPerformed( ActionEvent e )
            {
                performActionClose();
            }
        };
    }
}
