package seltevo.billing.server;

/**
 * Серверный класс модуля (&lt;пакет сервера модуля&gt;.Module): свойства модуля для ядра.
 */
public abstract class ModuleBase
{
    /**
     * Модуль приёма платежей (такие модули не тарифицируются).
     */
    public boolean isPaymentModule()
    {
        return false;
    }
}
