/*
 * Value object for one action captured while a user's actions are recorded; it is serializable
 * along with its String and int fields. equals and hashCode use moduleId, actionId, service and
 * operation but not description. Two records that differ only in description therefore count as
 * the same action in a set.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import java.io.Serializable;
import java.util.Objects;

/**
 * Действие, записанное при записи действий пользователя.
 */
public class RecordAction
    implements Serializable
{
    private String moduleId;
    private int actionId;
    private String description;
    private String service;
    private String operation;

    public String getModuleId()
    {
        return moduleId;
    }

    public void setModuleId( String moduleId )
    {
        this.moduleId = moduleId;
    }

    public int getActionId()
    {
        return actionId;
    }

    public void setActionId( int actionId )
    {
        this.actionId = actionId;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription( String description )
    {
        this.description = description;
    }

    public String getService()
    {
        return service;
    }

    public void setService( String service )
    {
        this.service = service;
    }

    public String getOperation()
    {
        return operation;
    }

    public void setOperation( String operation )
    {
        this.operation = operation;
    }

    /**
     * Example: two records with moduleId "1", actionId 5 and the same service and operation are
     * equal even if their descriptions differ, and a LinkedHashSet keeps only the first.
     * Objects.equals makes null fields equal to null fields.
     */
    @Override
    public boolean equals( Object o )
    {
        if( !(o instanceof RecordAction) )
        {
            return false;
        }
        RecordAction other = (RecordAction)o;
        return actionId == other.actionId && Objects.equals( moduleId, other.moduleId ) && Objects.equals( service, other.service )
               && Objects.equals( operation, other.operation );
    }

    @Override
    public int hashCode()
    {
        // Hashes the same four fields that equals compares, which keeps the hashCode contract.
        // Changing one of them while the object sits in a hash set leaves it in the wrong bucket.
        return Objects.hash( moduleId, actionId, service, operation );
    }
}
