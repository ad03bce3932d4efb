package ru.seltevo.bgbilling.modules.voiceip.client;

import seltevo.billing.module.services.ServicePanel;

/**
 * STAND-IN for the VoIP module's service properties panel, a module that is not part of this
 * build. The kernel's ServicePanel names this class only for its help id
 * (openHelp(ServicePropertiesPanel.class.getName())); it adds nothing to ServicePanel.
 */
public class ServicePropertiesPanel
    extends ServicePanel
{
}
