/*
 * Mutable holder for a contract row, with a getter and setter for each column. getNewContract
 * converts it into the kernel Contract type through that type's builder. isSuper and isDependSub
 * derive the contract's role from superId and subMode.
 */
package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Date;

/**
 * Договор в прежнем виде (строка таблицы contract): fc - лицо (0 физическое, 1 юридическое), del - скрыт, superId - супердоговор (-1 - сам супердоговор), subMode - режим субдоговора.
 */
public class Contract
{
    private int id;
    private String title;
    private String pswd;
    private String comment;
    private int balanceMode;
    private BigDecimal balanceLimit;
    /**
     * Kept as a long and passed unchanged to setGroups in getNewContract.
     */
    private long groups;
    private int fc;
    private int paramGroup;
    private Date dateFrom;
    private Date dateTo;
    /**
     * Any nonzero value becomes hidden=true in getNewContract.
     */
    private int del;
    /**
     * -1 marks a super contract in isSuper, and a positive value is treated in isDependSub as the
     * id of the linked super contract; 0 makes both checks false.
     */
    private int superId;
    private String dependSubList;
    /**
     * Combined with superId in isDependSub, where 0 means the balance is shared with the super
     * contract.
     */
    private int subMode;
    private int status;
    private int titlePatternId;
    /**
     * getNewContract converts it to a Date through getTime, and null stays null.
     */
    private Calendar statusDate;
    private int domainId;

    public int getId()
    {
        return id;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public String getPswd()
    {
        return pswd;
    }

    public void setPswd( String pswd )
    {
        this.pswd = pswd;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    public int getBalanceMode()
    {
        return balanceMode;
    }

    public void setBalanceMode( int balanceMode )
    {
        this.balanceMode = balanceMode;
    }

    public BigDecimal getBalanceLimit()
    {
        return balanceLimit;
    }

    public void setBalanceLimit( BigDecimal balanceLimit )
    {
        this.balanceLimit = balanceLimit;
    }

    public long getGroups()
    {
        return groups;
    }

    public void setGroups( long groups )
    {
        this.groups = groups;
    }

    public int getFc()
    {
        return fc;
    }

    public void setFc( int fc )
    {
        this.fc = fc;
    }

    public int getParamGroup()
    {
        return paramGroup;
    }

    public void setParamGroup( int paramGroup )
    {
        this.paramGroup = paramGroup;
    }

    public Date getDateFrom()
    {
        return dateFrom;
    }

    public void setDateFrom( Date dateFrom )
    {
        this.dateFrom = dateFrom;
    }

    public Date getDateTo()
    {
        return dateTo;
    }

    public void setDateTo( Date dateTo )
    {
        this.dateTo = dateTo;
    }

    public int getDel()
    {
        return del;
    }

    public void setDel( int del )
    {
        this.del = del;
    }

    public int getSuperId()
    {
        return superId;
    }

    public void setSuperId( int superId )
    {
        this.superId = superId;
    }

    public String getDependSubList()
    {
        return dependSubList;
    }

    public void setDependSubList( String dependSubList )
    {
        this.dependSubList = dependSubList;
    }

    public int getSubMode()
    {
        return subMode;
    }

    public void setSubMode( int subMode )
    {
        this.subMode = subMode;
    }

    public int getStatus()
    {
        return status;
    }

    public void setStatus( int status )
    {
        this.status = status;
    }

    public int getTitlePatternId()
    {
        return titlePatternId;
    }

    public void setTitlePatternId( int titlePatternId )
    {
        this.titlePatternId = titlePatternId;
    }

    public Calendar getStatusDate()
    {
        return statusDate;
    }

    public void setStatusDate( Calendar statusDate )
    {
        this.statusDate = statusDate;
    }

    public int getDomainId()
    {
        return domainId;
    }

    public void setDomainId( int domainId )
    {
        this.domainId = domainId;
    }

    /**
     * Compares with exactly -1, so a contract with superId 0 is neither super nor sub.
     */
    public boolean isSuper()
    {
        return superId == -1;
    }

    /**
     * Договор в новом виде.
     */
    public ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract getNewContract()
    {
        // The int fields balanceMode, fc, subMode and status are narrowed to byte by cast, so a
        // value outside -128..127 wraps; for example, 200 becomes -56. del is turned into a
        // boolean, and statusDate is converted with a null check.
        return ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract.builder().setId( id ).setTitle( title ).setPassword( pswd ).setComment( comment )
            .setBalanceMode( (byte)balanceMode ).setBalanceLimit( balanceLimit ).setGroups( groups ).setPersonType( (byte)fc ).setParamGroupId( paramGroup )
            .setDateFrom( dateFrom ).setDateTo( dateTo ).setHidden( del != 0 ).setSuperContractId( superId ).setDependSubList( dependSubList )
            .setBalanceSubMode( (byte)subMode ).setStatus( (byte)status ).setTitlePatternId( titlePatternId )
            .setStatusTimeChange( statusDate != null ? statusDate.getTime() : null ).setDomainId( domainId ).build();
    }

    /**
     * Зависимый субдоговор: есть супердоговор, баланс общий с ним.
     */
    public boolean isDependSub()
    {
        // For example, superId 15 with subMode 0 gives true, superId 15 with subMode 1 gives
        // false, and superId -1 gives false.
        return superId > 0 && subMode == 0;
    }
}
