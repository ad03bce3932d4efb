/*
 * Process-wide event bus, a singleton that keeps listeners per event class. request runs every
 * listener whose registered class matches the event through isInstance, so a listener on a base
 * class also receives subclass events, and then it returns the same event so callers can read what
 * listeners set on it. Each listener call gets its own EventListenerContext, pushed onto the
 * thread, committed only on success, then always destroyed and popped. publish runs request right
 * away until dispatch is entered; after that, events go into a queue that dispatch drains on its
 * own thread. publishAfterCommit defers to the current ServerContext when one exists.
 */
package ru.seltevo.bgbilling.kernel.event;

import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.container.managed.ServerContext;
import ru.seltevo.bgbilling.kernel.event.common.Event;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.worker.ThreadContext;

/**
 * Шина событий процесса. request - обработка в вызывающем потоке с возвратом события;
 * publish - в потоке обработчика событий, если он запущен, иначе сразу.
 */
public class EventProcessor
{
    private static final Logger logger = LogManager.getLogger();

    private static final EventProcessor instance = new EventProcessor();

    /**
     * Keyed by the registered event class; the lists are copy-on-write, so adding a listener
     * during delivery does not break an iteration already in progress.
     */
    private final Map<Class<?>, List<EventListener<Event>>> listeners = new ConcurrentHashMap<>();

    private final BlockingQueue<Event> queue = new LinkedBlockingQueue<>();

    /**
     * Volatile so that other threads see the switch made by dispatch and start queueing.
     */
    private volatile boolean queued = false;

    public static EventProcessor getInstance()
    {
        return instance;
    }

    @SuppressWarnings( "unchecked" )
    public <E extends Event> void addListener( EventListener<? super E> listener, Class<E> eventClass )
        throws BGException
    {
        // The unchecked cast holds in practice because request passes only events that are
        // instances of eventClass.
        listeners.computeIfAbsent( eventClass, c -> new CopyOnWriteArrayList<>() ).add( (EventListener<Event>)listener );
    }

    public void publish( Event event )
        throws BGException
    {
        if( queued )
        {
            queue.add( event );
        }
        else
        {
            request( event );
        }
    }

    /**
     * Обработать событие всеми подписанными обработчиками и вернуть его.
     */
    public <T extends Event> T request( T event )
        throws BGException
    {
        // Entries of a ConcurrentHashMap come in no fixed order, so listeners registered for
        // different classes run in no set order; inside one class they run in registration order.
        for( Map.Entry<Class<?>, List<EventListener<Event>>> e : listeners.entrySet() )
        {
            if( e.getKey().isInstance( event ) )
            {
                for( EventListener<Event> listener : e.getValue() )
                {
                    // An exception from one listener propagates and the remaining listeners are
                    // not called.
                    notify( listener, event );
                }
            }
        }
        return event;
    }

    private void notify( EventListener<Event> listener, Event event )
        throws BGException
    {
        EventListenerContext ctx = new EventListenerContext( Setup.getSetup(), event.getModuleId() );
        ThreadContext parent = ServerContext.push( ctx );
        try
        {
            listener.notify( event, ctx );
            // Runs only after the listener returns normally, so the work of a failed listener is
            // never committed here.
            ctx.commit();
        }
        catch( BGException e )
        {
            // A BGException is rethrown unchanged, and any other exception is wrapped, so callers
            // deal with one exception type.
            throw e;
        }
        catch( Exception e )
        {
            throw new BGException( e );
        }
        finally
        {
            // Runs on success and on failure alike, and it restores the parent context of the
            // thread.
            ctx.destroy();
            ServerContext.pop( ctx, parent );
        }
    }

    /**
     * С этого момента публикуемые события доставляются в вызывающем потоке, по одному из очереди.
     */
    public void dispatch()
    {
        // Set before the loop, so every publish from this point goes to the queue.
        queued = true;
        while( true )
        {
            try
            {
                // take blocks until an event arrives, so this loop ends only when the thread is
                // interrupted.
                request( queue.take() );
            }
            catch( InterruptedException e )
            {
                return;
            }
            catch( Exception e )
            {
                // A failing event is logged and the loop moves on to the next one.
                logger.error( e.getMessage(), e );
            }
        }
    }

    /**
     * Событие публикуется после фиксации транзакции текущего контекста сервера (вне его - сразу).
     */
    public void publishAfterCommit( Event event )
        throws BGException
    {
        ServerContext context = ServerContext.get();
        if( context != null )
        {
            context.publishAfterCommit( event );
        }
        else
        {
            // Without a current context there is no transaction to wait for, so the event goes out
            // at once.
            publish( event );
        }
    }
}
