/*
 * Holds a list-type attribute value: the chosen item code, its title and, for code 0, a free-text
 * value given in place of a list item.
 */
package ru.seltevo.oss.kernel.entity.common.bean;

/**
 * Значение атрибута-списка: код элемента списка и его название; код 0 - своё значение в customValue.
 */
public class EntityAttrList
    extends EntityAttr
{
    private int value;
    private String title;
    private String customValue;

    public EntityAttrList()
    {
    }

    /**
     * С кодом 0 название - своё значение.
     */
    public EntityAttrList( int entityId, int entitySpecAttrId, int value, String title )
    {
        super( entityId, entitySpecAttrId );
        this.value = value;
        this.title = title;
        // For code 0 the title doubles as the custom value: (…, 0, "Other") gives customValue
        // "Other"; any other code leaves it null. The setters do not repeat this, so setValue and
        // setCustomValue must be kept in step by the caller.
        this.customValue = value == 0 ? title : null;
    }

    public int getValue()
    {
        return value;
    }

    public void setValue( int value )
    {
        this.value = value;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public String getCustomValue()
    {
        return customValue;
    }

    public void setCustomValue( String customValue )
    {
        this.customValue = customValue;
    }

    @Override
    public int getType()
    {
        return EntitySpecAttrType.LIST.getCode();
    }

    @Override
    public String toString()
    {
        // Custom text wins only when the code is 0 and it is set; otherwise the title, or "" if
        // that is null.
        return value == 0 && customValue != null ? customValue : (title != null ? title : "");
    }
}
