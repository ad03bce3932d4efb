/*
 * Exposes only getters; all five values are filled through the nested Builder. The journal
 * manager's insert then reads them one by one.
 */
package ru.seltevo.bgbilling.kernel.contract.limit.common.bean;

import java.math.BigDecimal;

/**
 * Запись журнала изменений лимита договора: кто, новый лимит, комментарий, на сколько дней.
 */
public class ContractLimitLog
{
    private int userId;
    private BigDecimal limitValue;
    private int contractId;
    private String comment;
    private int days;

    public int getUserId()
    {
        return userId;
    }

    public BigDecimal getLimitValue()
    {
        return limitValue;
    }

    public int getContractId()
    {
        return contractId;
    }

    public String getComment()
    {
        return comment;
    }

    public int getDays()
    {
        return days;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        /**
         * The builder fills this single instance, and build returns it as is, not a copy. Setters
         * called after build change the returned log, and two build calls return the same object.
         */
        private final ContractLimitLog log = new ContractLimitLog();

        public Builder setUserId( int userId )
        {
            log.userId = userId;
            return this;
        }

        public Builder setLimitValue( BigDecimal limitValue )
        {
            log.limitValue = limitValue;
            return this;
        }

        public Builder setContractId( int contractId )
        {
            log.contractId = contractId;
            return this;
        }

        public Builder setComment( String comment )
        {
            log.comment = comment;
            return this;
        }

        public Builder setDays( int days )
        {
            log.days = days;
            return this;
        }

        public ContractLimitLog build()
        {
            return log;
        }
    }
}
