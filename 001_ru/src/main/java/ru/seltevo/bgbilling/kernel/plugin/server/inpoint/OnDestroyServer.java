package ru.seltevo.bgbilling.kernel.plugin.server.inpoint;

/**
 * Точка входа плагина: остановка сервера.
 */
public interface OnDestroyServer
{
    public void onDestroyServer( String name );
}
