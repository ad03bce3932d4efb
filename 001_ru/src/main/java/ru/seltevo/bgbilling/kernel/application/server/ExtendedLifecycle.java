package ru.seltevo.bgbilling.kernel.application.server;

/**
 * Компонент с инициализацией до запуска и освобождением ресурсов после остановки.
 */
public interface ExtendedLifecycle
    extends Lifecycle
{
    public void init()
        throws Exception;

    public void destroy()
        throws Exception;
}
