/*
 * Holds one contract's autopayment record as a mutable bean: contract, mode, sum, period of
 * validity, access token and mode data, with the record id inherited from Id.
 * AbstractAutopaymentManager fills it from a contract_autopayment row and writes it back. The
 * inherited id decides whether that write inserts or updates.
 */
package ru.seltevo.bgbilling.kernel.contract.autopayment.common.bean;

import java.math.BigDecimal;

import ru.seltevo.common.model.Id;
import ru.seltevo.common.model.PeriodWithTime;

/**
 * Автоплатёж договора в платёжной системе: режим, сумма, период действия, токен доступа к
 * платёжной системе и данные режима (строки ключ=значение).
 */
public class Autopayment
    extends Id
{
    private int contractId;
    /**
     * Defaults to OFF, so a new bean saved without setMode stores mode code 0.
     */
    private AutopaymentMode mode = AutopaymentMode.OFF;
    /**
     * Starts at zero rather than null, so a fresh bean always has a sum to bind.
     */
    private BigDecimal sum = BigDecimal.ZERO;
    /**
     * getCurrentAutopayment only reads rows whose time2 is null, so giving this period an end
     * hides the record from that lookup.
     */
    private PeriodWithTime period = new PeriodWithTime();
    private String accessToken;
    private String modeData;

    public int getContractId()
    {
        return contractId;
    }

    public void setContractId( int contractId )
    {
        this.contractId = contractId;
    }

    public AutopaymentMode getMode()
    {
        return mode;
    }

    public void setMode( AutopaymentMode mode )
    {
        this.mode = mode;
    }

    public BigDecimal getSum()
    {
        return sum;
    }

    public void setSum( BigDecimal sum )
    {
        this.sum = sum;
    }

    public PeriodWithTime getPeriod()
    {
        return period;
    }

    public void setPeriod( PeriodWithTime period )
    {
        this.period = period;
    }

    public String getAccessToken()
    {
        return accessToken;
    }

    public void setAccessToken( String accessToken )
    {
        this.accessToken = accessToken;
    }

    public String getModeData()
    {
        return modeData;
    }

    public void setModeData( String modeData )
    {
        this.modeData = modeData;
    }
}
