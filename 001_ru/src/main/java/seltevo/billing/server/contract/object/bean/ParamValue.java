/*
 * Shared base for the five typed value beans. ParamValueManager.getFromRS sets the type-specific
 * field first, then these two keys from object_id and param_id.
 */
package seltevo.billing.server.contract.object.bean;

/**
 * Значение параметра объекта договора.
 */
public abstract class ParamValue
{
    private int objectId;
    private int paramId;

    public int getObjectId()
    {
        return objectId;
    }

    public void setObjectId( int objectId )
    {
        this.objectId = objectId;
    }

    public int getParamId()
    {
        return paramId;
    }

    public void setParamId( int paramId )
    {
        this.paramId = paramId;
    }
}
