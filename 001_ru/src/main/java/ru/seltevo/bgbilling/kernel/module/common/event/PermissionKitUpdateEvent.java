/*
 * Immutable event for a change to one permission kit. type tells UPDATE from DELETE, rolesWithKit
 * lists the affected role ids, and no contract id is given to the Event base.
 */
package ru.seltevo.bgbilling.kernel.module.common.event;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Набор прав изменён или удалён; roles - роли, в которые он входит (пусто - не известно).
 */
public class PermissionKitUpdateEvent
    extends Event
{
    public enum EventType
    {
        UPDATE, DELETE
    }

    private final int permissionKitId;
    private final List<Integer> rolesWithKit;
    private final EventType type;

    public PermissionKitUpdateEvent( int permissionKitId, List<Integer> rolesWithKit, int userId, EventType type )
    {
        super( 0, 0, userId );
        this.permissionKitId = permissionKitId;
        // A null list becomes a new empty list, so getRolesWithKit never returns null.
        this.rolesWithKit = rolesWithKit != null ? rolesWithKit : new ArrayList<>();
        this.type = type;
    }

    /**
     * For when the roles are not known: passes null, which ends up as an empty list.
     */
    public PermissionKitUpdateEvent( int permissionKitId, int userId, EventType type )
    {
        this( permissionKitId, null, userId, type );
    }

    public int getPermissionKitId()
    {
        return permissionKitId;
    }

    public List<Integer> getRolesWithKit()
    {
        return rolesWithKit;
    }

    public EventType getType()
    {
        return type;
    }
}
