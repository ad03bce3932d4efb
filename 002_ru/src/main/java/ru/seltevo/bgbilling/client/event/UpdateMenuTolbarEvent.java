package ru.seltevo.bgbilling.client.event;

/**
 * Событие клиента: модули изменились, меню и панель инструментов главного окна надо перестроить.
 */
public class UpdateMenuTolbarEvent
{
}
