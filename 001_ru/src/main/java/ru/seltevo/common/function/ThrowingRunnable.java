package ru.seltevo.common.function;

/**
 * Действие, которое может бросить исключение.
 */
@FunctionalInterface
public interface ThrowingRunnable
{
    void run()
        throws Exception;
}
