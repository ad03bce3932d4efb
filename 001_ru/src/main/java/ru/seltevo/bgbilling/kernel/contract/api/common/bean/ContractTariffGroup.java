/*
 * Mutable link between a contract and a tariff group, settable through its own setters or through
 * the nested Builder. The Builder wraps one instance and build() returns it without copying, so
 * later Builder calls still change it.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

/**
 * Группа тарифов договора.
 */
public class ContractTariffGroup
{
    private int contractId;
    /**
     * Unlike ContractTariff.tariffGroupId, which starts at -1, an unset value here stays 0.
     */
    private int tariffGroupId;

    public int getContractId()
    {
        return contractId;
    }

    public int getTariffGroupId()
    {
        return tariffGroupId;
    }

    public void setContractId( int contractId )
    {
        this.contractId = contractId;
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
        private final ContractTariffGroup group = new ContractTariffGroup();

        public Builder setContractId( int contractId )
        {
            group.contractId = contractId;
            return this;
        }

        public Builder setTariffGroupId( int tariffGroupId )
        {
            group.tariffGroupId = tariffGroupId;
            return this;
        }

        public ContractTariffGroup build()
        {
            return group;
        }
    }
}
