/*
 * Mutable bean for a scheduled change of a contract's limit by deltaSum on a given date, together
 * with the user and a status. It only holds values: status starts as ContractLimitAvtoStatus.ON,
 * and every other field keeps its Java default until set.
 */
package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;
import java.util.Date;

import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitAvtoStatus;

/**
 * Задание на изменение лимита договора на deltaSum в день date; createByContract - создано понижением лимита абонентом.
 */
public class LimitChangeTask
{
    private int id;
    private int contractId;
    /**
     * The Date reference is stored as given, so later changes to that object show through getDate.
     */
    private Date date;
    private int userId;
    /**
     * BigDecimal keeps the delta exact. Its sign and scale are not checked here.
     */
    private BigDecimal deltaSum;
    private ContractLimitAvtoStatus status = ContractLimitAvtoStatus.ON;
    private boolean createByContract;

    public int getId()
    {
        return id;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    public int getContractId()
    {
        return contractId;
    }

    public void setContractId( int contractId )
    {
        this.contractId = contractId;
    }

    public Date getDate()
    {
        return date;
    }

    public void setDate( Date date )
    {
        this.date = date;
    }

    public int getUserId()
    {
        return userId;
    }

    public void setUserId( int userId )
    {
        this.userId = userId;
    }

    public BigDecimal getDeltaSum()
    {
        return deltaSum;
    }

    public void setDeltaSum( BigDecimal deltaSum )
    {
        this.deltaSum = deltaSum;
    }

    public ContractLimitAvtoStatus getStatus()
    {
        return status;
    }

    public void setStatus( ContractLimitAvtoStatus status )
    {
        this.status = status;
    }

    public boolean isCreateByContract()
    {
        return createByContract;
    }

    public void setCreateByContract( boolean createByContract )
    {
        this.createByContract = createByContract;
    }
}
