package seltevo.billing.module.admin;

import ru.seltevo.bgbilling.client.common.BGUPanel;

/**
 * Редактор модулей и их услуг для меню главного окна.
 */
public class ModuleAndServiceEditor
{
    public static BGUPanel newPanel()
    {
        return new EditorModuleAndService();
    }
}
