package seltevo.billing.module.services;

import ru.seltevo.bgbilling.client.common.BGPanel;

/**
 * Вкладка настроек модуля (XML-стиля): данные загружает setData, команды приходят в
 * actionPerformed.
 */
public class ServiceConfigTabbedPanel
    extends BGPanel
{
}
