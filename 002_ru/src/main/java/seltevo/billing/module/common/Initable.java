package seltevo.billing.module.common;

/**
 * Объект, который панель инициализирует модулем и кодом модуля.
 */
public interface Initable
{
    void init( String module, int moduleId );
}
