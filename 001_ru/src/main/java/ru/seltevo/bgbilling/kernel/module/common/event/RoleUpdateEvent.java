package ru.seltevo.bgbilling.kernel.module.common.event;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Роль изменена или удалена; roleId &lt;= 0 - изменились все роли.
 */
public class RoleUpdateEvent
    extends Event
{
    private final int roleId;

    public RoleUpdateEvent( int roleId, int userId )
    {
        super( 0, 0, userId );
        this.roleId = roleId;
    }

    public int getRoleId()
    {
        return roleId;
    }
}
