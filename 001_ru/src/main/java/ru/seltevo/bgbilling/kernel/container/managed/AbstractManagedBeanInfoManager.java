/*
 * Caches one descriptor per managed class. computeIfAbsent on a ConcurrentHashMap builds each
 * entry at most once, even under concurrent callers, and subclasses supply the builder.
 */
package ru.seltevo.bgbilling.kernel.container.managed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Описания управляемых классов (методы, аннотации), создаются один раз на класс.
 */
public abstract class AbstractManagedBeanInfoManager<I, B>
{
    private final Map<Class<? extends B>, I> infoMap = new ConcurrentHashMap<>();

    /**
     * Called inside computeIfAbsent, so it must not call getManagedBeanInfo on this same map.
     */
    protected abstract I newManagedBeanInfo( Class<? extends B> clazz );

    public I getManagedBeanInfo( Class<? extends B> clazz )
    {
        return infoMap.computeIfAbsent( clazz, this::newManagedBeanInfo );
    }
}
