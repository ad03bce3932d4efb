package seltevo.billing.module.services;

import java.awt.event.ActionEvent;

import ru.seltevo.bgbilling.client.common.BGPanel;

/**
 * Вкладка настроек модуля (XML-стиля): данные загружает setData, команды приходят в
 * actionPerformed.
 */
public class ServiceConfigTabbedPanel
    extends BGPanel
{
    /**
     * BGServiceConfig передаёт вкладке команды new, edit и delete, а BGPanel ждёт newItem, editItem
     * и deleteItem.
     */
    @Override
    public void actionPerformed( ActionEvent e )
    {
        switch( e.getActionCommand() )
        {
            case "new": newItem(); break;
            case "edit": editItem(); break;
            case "delete": deleteItem(); break;
            default: super.actionPerformed( e );
        }
    }
}
