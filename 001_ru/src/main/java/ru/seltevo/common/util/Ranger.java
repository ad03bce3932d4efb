package ru.seltevo.common.util;

/**
 * Границы диапазона объекта: null - диапазон не ограничен с этой стороны.
 */
public interface Ranger<R, V>
{
    V getMinValue( R r );

    V getMaxValue( R r );
}
