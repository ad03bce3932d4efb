/*
 * Holds one request that had no entry in the action catalog: the module, either an action or a
 * service and operation, the user and contract, and the last call time. Builder fills these fields
 * fluently, except moduleName. The builder writes into a single instance, and build returns that
 * same object every time. Each Builder therefore yields one record, and setter calls made after
 * build still change the record already returned.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Запрос, не найденный в справочнике действий: XML-действие (action) или метод веб-сервиса
 * (service, operation) модуля moduleId, кто и когда его последним вызвал.
 */
public class UnregRequestRecord
    extends Id
{
    private String moduleId;
    /**
     * The builder has no setter for moduleName, so it stays null until setModuleName is called on
     * the built record.
     */
    private String moduleName;
    private String action;
    private String service;
    private String operation;
    private int userId;
    private int contractId;
    private Date lastTime;

    /**
     * Returns a new Builder, and with it a new record, on every call.
     */
    public static Builder builder()
    {
        return new Builder();
    }

    public String getModuleId()
    {
        return moduleId;
    }

    public void setModuleId( String moduleId )
    {
        this.moduleId = moduleId;
    }

    public String getModuleName()
    {
        return moduleName;
    }

    public void setModuleName( String moduleName )
    {
        this.moduleName = moduleName;
    }

    public String getAction()
    {
        return action;
    }

    public void setAction( String action )
    {
        this.action = action;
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

    public int getUserId()
    {
        return userId;
    }

    public void setUserId( int userId )
    {
        this.userId = userId;
    }

    public int getContractId()
    {
        return contractId;
    }

    public void setContractId( int contractId )
    {
        this.contractId = contractId;
    }

    public Date getLastTime()
    {
        return lastTime;
    }

    public void setLastTime( Date lastTime )
    {
        this.lastTime = lastTime;
    }

    public static class Builder
    {
        private final UnregRequestRecord record = new UnregRequestRecord();

        /**
         * The LocalDateTime is read in the JVM's default time zone, so the same wall-clock value
         * becomes different instants on servers in different zones. A null time stays null.
         */
        public Builder setLastTime( LocalDateTime lastTime )
        {
            record.setLastTime( lastTime != null ? Date.from( lastTime.atZone( ZoneId.systemDefault() ).toInstant() ) : null );
            return this;
        }

        public Builder setModuleId( String moduleId )
        {
            record.setModuleId( moduleId );
            return this;
        }

        public Builder setAction( String action )
        {
            record.setAction( action );
            return this;
        }

        public Builder setService( String service )
        {
            record.setService( service );
            return this;
        }

        public Builder setOperation( String operation )
        {
            record.setOperation( operation );
            return this;
        }

        public Builder setUserId( int userId )
        {
            record.setUserId( userId );
            return this;
        }

        public Builder setContractId( int contractId )
        {
            record.setContractId( contractId );
            return this;
        }

        /**
         * Returns the builder's own instance without copying it, so calling build twice gives the
         * same object.
         */
        public UnregRequestRecord build()
        {
            return record;
        }
    }
}
