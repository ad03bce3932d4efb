/*
 * Plain bean that links an object type to one of its parameters at a display position;
 * TypeParamManager fills one per row of object_type_param.
 */
package seltevo.billing.server.contract.object.bean;

/**
 * Параметр типа объектов и его позиция.
 */
public class TypeParam
{
    private int typeId;
    private int paramId;
    /**
     * Order key within one type; lists sort by it first, then by parameter id.
     */
    private int position;

    public int getTypeId()
    {
        return typeId;
    }

    public void setTypeId( int typeId )
    {
        this.typeId = typeId;
    }

    public int getParamId()
    {
        return paramId;
    }

    public void setParamId( int paramId )
    {
        this.paramId = paramId;
    }

    public int getPosition()
    {
        return position;
    }

    public void setPosition( int position )
    {
        this.position = position;
    }
}
