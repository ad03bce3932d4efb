/*
 * Notice that carries the names of dynamic classes after they were recompiled and stored, so
 * listeners can react to those classes.
 */
package ru.seltevo.bgbilling.kernel.dynamic.server.event;

import java.util.List;

import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Динамические классы перекомпилированы и записаны в базу.
 */
public class ScriptUpdatedEvent
    extends Event
{
    private final List<String> classNames;

    public ScriptUpdatedEvent( List<String> classNames )
    {
        this.classNames = classNames;
    }

    public List<String> getClassNames()
    {
        return classNames;
    }
}
