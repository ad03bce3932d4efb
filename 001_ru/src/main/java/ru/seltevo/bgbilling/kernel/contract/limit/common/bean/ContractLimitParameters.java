/*
 * Holds one block of conditions for subscriber limit lowering in final fields that are set once,
 * in the constructor. There are no setters, so a change means building a new instance. The label
 * set is kept as the reference passed in, not copied, so later changes the caller makes to that
 * set show through getContractLabelIds.
 */
package ru.seltevo.bgbilling.kernel.contract.limit.common.bean;

import java.math.BigDecimal;
import java.util.Set;

/**
 * Условия понижения лимита абонентом для договоров с метками contractLabelIds (блок настроек contract.limit.N).
 */
public class ContractLimitParameters
{
    private final Set<Integer> contractLabelIds;
    private final int maxNotPayoffed;
    private final int maxPartialPayoffed;
    private final int maxExpiredForBlock;
    private final int minDays;
    private final int maxDays;
    private final int delayDays;
    private final BigDecimal minSumm;
    private final BigDecimal maxSumm;
    private final BigDecimal minLimit;

    /**
     * No argument is checked: nulls, negative day counts, and a minimum above its maximum are all
     * stored as given.
     */
    public ContractLimitParameters( Set<Integer> contractLabelIds, int maxNotPayoffed, int maxPartialPayoffed, int maxExpiredForBlock, int minDays, int maxDays,
                                    int delayDays, BigDecimal minSumm, BigDecimal maxSumm, BigDecimal minLimit )
    {
        this.contractLabelIds = contractLabelIds;
        this.maxNotPayoffed = maxNotPayoffed;
        this.maxPartialPayoffed = maxPartialPayoffed;
        this.maxExpiredForBlock = maxExpiredForBlock;
        this.minDays = minDays;
        this.maxDays = maxDays;
        this.delayDays = delayDays;
        this.minSumm = minSumm;
        this.maxSumm = maxSumm;
        this.minLimit = minLimit;
    }

    public Set<Integer> getContractLabelIds()
    {
        return contractLabelIds;
    }

    public int getMaxNotPayoffed()
    {
        return maxNotPayoffed;
    }

    public int getMaxPartialPayoffed()
    {
        return maxPartialPayoffed;
    }

    public int getMaxExpiredForBlock()
    {
        return maxExpiredForBlock;
    }

    public int getMinDays()
    {
        return minDays;
    }

    public int getMaxDays()
    {
        return maxDays;
    }

    public int getDelayDays()
    {
        return delayDays;
    }

    public BigDecimal getMinSumm()
    {
        return minSumm;
    }

    public BigDecimal getMaxSumm()
    {
        return maxSumm;
    }

    public BigDecimal getMinLimit()
    {
        return minLimit;
    }
}
