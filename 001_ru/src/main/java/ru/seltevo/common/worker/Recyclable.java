package ru.seltevo.common.worker;

/**
 * Объект, освобождающий закэшированные ресурсы (запросы) для повторного использования.
 */
public interface Recyclable
{
    public void recycle();
}
