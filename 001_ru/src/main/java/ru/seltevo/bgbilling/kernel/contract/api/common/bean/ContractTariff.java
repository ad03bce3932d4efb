/*
 * Mutable bean binding a tariff plan to a contract for a period, with a position, an optional
 * module entity and a tariff group. Fields can be set through the public setters or through the
 * nested Builder, which writes into one wrapped instance and returns it from build() without
 * copying. The Builder calls the module code setter setEntityModuleId, while the bean's own setter
 * is setEntityMid; both write the same field.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.Period;

/**
 * Тарифный план договора на период: позиция, группа тарифов (-1 - группа договора по умолчанию, 0 - не установлена),
 * сущность модуля (0 - весь договор) и запись, которую он заменил при смене тарифа.
 */
public class ContractTariff
    extends Id
{
    private int contractId;
    private int tariffPlanId;
    /**
     * Each instance gets its own fresh Period, so getPeriod() is non-null until setPeriod replaces
     * it with null.
     */
    private Period period = new Period();
    /**
     * Empty by default rather than null.
     */
    private String comment = "";
    private int position;
    /**
     * Together with entityId this names a module entity; 0, the default, means the tariff covers
     * the whole contract, per the class comment.
     */
    private int entityMid;
    private int entityId;
    /**
     * Code of the ContractTariff record this one replaced on a tariff change; it stays 0 when no
     * replaced record is set.
     */
    private int replacedFromContractTariffId;
    /**
     * Starts at -1, meaning the contract's default tariff group; 0 means no group is set, so a
     * record must not be left at 0 when the default group is intended.
     */
    private int tariffGroupId = -1;

    public int getTariffPlanId()
    {
        return tariffPlanId;
    }

    public void setTariffPlanId( int tariffPlanId )
    {
        this.tariffPlanId = tariffPlanId;
    }

    public int getContractId()
    {
        return contractId;
    }

    public void setContractId( int contractId )
    {
        this.contractId = contractId;
    }

    public Period getPeriod()
    {
        return period;
    }

    public void setPeriod( Period period )
    {
        this.period = period;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    public int getPosition()
    {
        return position;
    }

    public void setPosition( int position )
    {
        this.position = position;
    }

    public int getEntityMid()
    {
        return entityMid;
    }

    public void setEntityMid( int entityMid )
    {
        this.entityMid = entityMid;
    }

    public int getEntityId()
    {
        return entityId;
    }

    public void setEntityId( int entityId )
    {
        this.entityId = entityId;
    }

    public int getReplacedFromContractTariffId()
    {
        return replacedFromContractTariffId;
    }

    public void setReplacedFromContractTariffId( int replacedFromContractTariffId )
    {
        this.replacedFromContractTariffId = replacedFromContractTariffId;
    }

    public int getTariffGroupId()
    {
        return tariffGroupId;
    }

    public void setTariffGroupId( int tariffGroupId )
    {
        this.tariffGroupId = tariffGroupId;
    }

    public static Builder builder()
    {
        return new Builder();
    }

    public static class Builder
    {
        /**
         * One instance per Builder: setters called after build() still change the tariff already
         * returned.
         */
        private final ContractTariff tariff = new ContractTariff();

        public Builder setId( int id )
        {
            tariff.setId( id );
            return this;
        }

        public Builder setContractId( int contractId )
        {
            tariff.contractId = contractId;
            return this;
        }

        public Builder setTariffPlanId( int tariffPlanId )
        {
            tariff.tariffPlanId = tariffPlanId;
            return this;
        }

        public Builder setPeriod( Period period )
        {
            tariff.period = period;
            return this;
        }

        public Builder setComment( String comment )
        {
            tariff.comment = comment;
            return this;
        }

        public Builder setPosition( int position )
        {
            tariff.position = position;
            return this;
        }

        public Builder setEntityId( int entityId )
        {
            tariff.entityId = entityId;
            return this;
        }

        public Builder setEntityModuleId( int entityMid )
        {
            tariff.entityMid = entityMid;
            return this;
        }

        public Builder setReplacedFromContractTariffId( int id )
        {
            tariff.replacedFromContractTariffId = id;
            return this;
        }

        public Builder setTariffGroupId( int tariffGroupId )
        {
            tariff.tariffGroupId = tariffGroupId;
            return this;
        }

        public ContractTariff build()
        {
            return tariff;
        }
    }
}
