/*
 * Decides whether a permission kit allows a module action. It first scans the kit's own action
 * list, then the action list of each of its groups, and stops at the first entry whose action id
 * and module id both match.
 */
package ru.seltevo.bgbilling.kernel.container.security.server;

import java.util.List;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGSAction;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSActionGroup;
import ru.seltevo.bgbilling.kernel.module.common.bean.PermissionKit;

/**
 * Разрешено ли действие набором прав: действие модуля есть в наборе или в одной из его групп действий.
 */
public class CheckPermissionKitToAllowAction
{
    public static boolean check( PermissionKit kit, String moduleId, ModuleAction moduleAction )
    {
        if( contains( kit.getActions(), moduleId, moduleAction.getId() ) )
        {
            return true;
        }
        // A kit with no group list is judged on its direct actions only; a null direct list is
        // already skipped inside contains.
        if( kit.getActionGroups() != null )
        {
            for( BGSActionGroup group : kit.getActionGroups() )
            {
                if( contains( group.getActions(), moduleId, moduleAction.getId() ) )
                {
                    return true;
                }
            }
        }
        return false;
    }

    private static boolean contains( List<BGSAction> actions, String moduleId, int actionId )
    {
        if( actions != null )
        {
            for( BGSAction action : actions )
            {
                // Both ids must match, so the same numeric action id registered under another
                // module does not count.
                if( action.actionID == actionId && moduleId.equals( action.mid ) )
                {
                    return true;
                }
            }
        }
        return false;
    }
}
