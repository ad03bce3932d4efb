package ru.seltevo.bgbilling.modules.voiceip.client;

import seltevo.billing.module.services.ServicePanel;

/**
 * Свойства услуг модуля VoIP: вкладки редактора услуг из ресурсов модуля (ServicePanel).
 */
public class ServicePropertiesPanel
    extends ServicePanel
{
}
