/*
 * Read-only record of one contract password change, filled through the nested Builder. Each
 * Builder setter writes into one wrapped instance and build() returns that same instance without
 * copying. The identifier goes through Id.setId, while the other fields are assigned directly
 * because the Builder is nested in the class.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import java.util.Date;

import ru.seltevo.common.model.Id;

/**
 * Запись журнала смены пароля договора: когда и кто (-1 - абонент) сменил пароль.
 */
public class ContractPasswordLogItem
    extends Id
{
    private int contractId;
    /**
     * Per the class comment, -1 means the subscriber changed the password; any other value is a
     * user code.
     */
    private int userId;
    private Date datetime;

    public int getContractId()
    {
        return contractId;
    }

    public int getUserId()
    {
        return userId;
    }

    public Date getDatetime()
    {
        return datetime;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        /**
         * Setters called after build() still change the item already returned.
         */
        private final ContractPasswordLogItem item = new ContractPasswordLogItem();

        public Builder setId( int id )
        {
            item.setId( id );
            return this;
        }

        public Builder setContractId( int contractId )
        {
            item.contractId = contractId;
            return this;
        }

        public Builder setUserId( int userId )
        {
            item.userId = userId;
            return this;
        }

        public Builder setDatetime( Date datetime )
        {
            item.datetime = datetime;
            return this;
        }

        public ContractPasswordLogItem build()
        {
            return item;
        }
    }
}
