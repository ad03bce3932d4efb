/*
 * Base value of an entity attribute, keyed by entity id and spec attribute id. @XmlSeeAlso lists
 * the subclasses so JAXB can bind them wherever this base type is declared. newInstance turns a
 * numeric type code into a blank instance of the matching subclass.
 */
package ru.seltevo.oss.kernel.entity.common.bean;

import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.io.Serializable;

/**
 * Значение атрибута сущности: код сущности (договора, объекта) и код атрибута (параметра).
 */
@XmlSeeAlso( { EntityAttrText.class, EntityAttrAddress.class, EntityAttrEmail.class, EntityAttrBoolean.class, EntityAttrDate.class,
                EntityAttrList.class, EntityAttrContract.class, EntityAttrPhone.class, EntityAttrMultiList.class } )
public class EntityAttr
    implements Serializable
{
    // Protected, so subclasses read and set the two ids directly.
    protected int entityId;
    protected int entitySpecAttrId;

    // JAXB needs a no-argument constructor; both ids stay 0 here.
    public EntityAttr()
    {
    }

    public EntityAttr( int entityId, int entitySpecAttrId )
    {
        this.entityId = entityId;
        this.entitySpecAttrId = entitySpecAttrId;
    }

    public int getEntityId()
    {
        return entityId;
    }

    public void setEntityId( int entityId )
    {
        this.entityId = entityId;
    }

    public int getEntitySpecAttrId()
    {
        return entitySpecAttrId;
    }

    public void setEntitySpecAttrId( int entitySpecAttrId )
    {
        this.entitySpecAttrId = entitySpecAttrId;
    }

    /**
     * Код типа атрибута (EntitySpecAttrType); у базового значения типа нет (0).
     */
    public int getType()
    {
        // The base type always answers 0.
        return 0;
    }

    /**
     * Пустое значение атрибута заданного типа; для типа без значения - null.
     */
    public static EntityAttr newInstance( int type, int entityId, int entitySpecAttrId )
    {
        EntitySpecAttrType attrType = EntitySpecAttrType.getEntitySpecAttrType( type );
        // An unknown type code leads to null instead of an exception, so callers must check the
        // result.
        if( attrType == null )
        {
            return null;
        }
        switch( attrType )
        {
            case TEXT:
                // Text starts as "" rather than null.
                return new EntityAttrText( entityId, entitySpecAttrId, "" );
            case ADDRESS:
                return new EntityAttrAddress( entityId, entitySpecAttrId );
            case EMAIL:
                return new EntityAttrEmail( entityId, entitySpecAttrId );
            case BOOLEAN:
                // A boolean starts false and a date starts null.
                return new EntityAttrBoolean( entityId, entitySpecAttrId, false );
            case DATE:
                return new EntityAttrDate( entityId, entitySpecAttrId, null );
            case LIST:
                // List and contract values start with code 0 and an empty title.
                return new EntityAttrList( entityId, entitySpecAttrId, 0, "" );
            case CONTRACT:
                return new EntityAttrContract( entityId, entitySpecAttrId, 0, "" );
            case PHONE:
                return new EntityAttrPhone( entityId, entitySpecAttrId );
            case MULTILIST:
                // A fresh empty list on every call, so no two instances share one.
                return new EntityAttrMultiList( entityId, entitySpecAttrId, "", new java.util.ArrayList<>() );
            default:
                // Reached by any enum constant not named above; those types produce no value
                // object.
                return null;
        }
    }
}
