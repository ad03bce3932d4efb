/*
 * Plain bean that binds a contract id to a script id for a Period. It has getters and setters only
 * and does no validation, so the ids are 0 and the period is null until they are set.
 */
package ru.seltevo.bgbilling.kernel.contract.script.common.bean;

import ru.seltevo.common.model.Period;

/**
 * Скрипт поведения, подключённый к договору на период.
 */
public class ContractScript
{
    private int contractId;
    private int scriptId;
    private Period period;

    public int getContractId()
    {
        return contractId;
    }

    public void setContractId( int contractId )
    {
        this.contractId = contractId;
    }

    public int getScriptId()
    {
        return scriptId;
    }

    public void setScriptId( int scriptId )
    {
        this.scriptId = scriptId;
    }

    public Period getPeriod()
    {
        return period;
    }

    public void setPeriod( Period period )
    {
        this.period = period;
    }
}
