/*
 * Mutable node of a phone-code tree, holding a code, its destination name and id, a start and end
 * level, and child nodes. All fields are set one by one through setters, and children accumulate
 * in insertion order.
 */
package ru.seltevo.bgbilling.kernel.base.phone.common.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Узел дерева телефонных кодов: код, направление, уровни и дочерние коды.
 */
public class GeographicCode
{
    private String code;
    private String destination;
    private int destinationId;
    private int startLevel;
    private int endLevel;
    /**
     * Created once and never replaced; addChild only appends, with no check for duplicates or
     * cycles.
     */
    private final List<GeographicCode> children = new ArrayList<>();

    public void setCode( String code )
    {
        this.code = code;
    }

    public void setDestination( String destination )
    {
        this.destination = destination;
    }

    public void setDestinationId( int destinationId )
    {
        this.destinationId = destinationId;
    }

    public void setStartLevel( int startLevel )
    {
        this.startLevel = startLevel;
    }

    public void setEndLevel( int endLevel )
    {
        this.endLevel = endLevel;
    }

    public void addChild( GeographicCode child )
    {
        children.add( child );
    }
}
