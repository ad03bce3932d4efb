/*
 * Runs registered callbacks when the JVM shuts down. The static block registers one shutdown
 * thread when the class is first initialised, which is on the first add call. That thread runs
 * every OnShutdown listener first and then every Runnable hook, each list in insertion order.
 */
package ru.seltevo.common.bootstrap;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Действия при завершении процесса: сначала уведомления OnShutdown, затем обработчики в порядке добавления.
 */
public class Shutdown
{
    public interface OnShutdown
    {
        public void onShutdown();
    }

    /**
     * Copy-on-write lists let threads add callbacks while the hook runs; each loop sees the list
     * as it was when that loop started.
     */
    private static final List<OnShutdown> onShutdownList = new CopyOnWriteArrayList<>();
    private static final List<Runnable> hooks = new CopyOnWriteArrayList<>();

    static
    {
        Runtime.getRuntime().addShutdownHook( new Thread( () -> {
            // An exception from any callback ends the hook thread, so the callbacks after it do
            // not run.
            for( OnShutdown onShutdown : onShutdownList )
            {
                onShutdown.onShutdown();
            }
            for( Runnable hook : hooks )
            {
                hook.run();
            }
        }, "shutdown" ) );
    }

    public static void addOnShutdown( OnShutdown onShutdown )
    {
        onShutdownList.add( onShutdown );
    }

    public static void addShutdownHook( Runnable hook )
    {
        hooks.add( hook );
    }
}
