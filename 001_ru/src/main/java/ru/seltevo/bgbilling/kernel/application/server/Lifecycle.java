package ru.seltevo.bgbilling.kernel.application.server;

/**
 * Компонент приложения, запускаемый после построения и останавливаемый при завершении.
 */
public interface Lifecycle
{
    public void start()
        throws Exception;

    public void stop()
        throws Exception;
}
