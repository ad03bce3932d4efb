package ru.seltevo.bgbilling.client.common;

/**
 * Обработчик закрытия вкладки настроек модуля: onClosing может запретить закрытие.
 */
public class AbstractActionTabbedConfig
{
    public boolean onClosing()
    {
        return true;
    }
}
