/*
 * Mutable bean for a contract's personal tariff: its own tariff tree code, a title, a period from
 * date1 to date2 and a position, each with a plain getter and setter.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import java.util.Calendar;

/**
 * Персональный тариф договора: своё тарифное дерево на период.
 */
public class PersonalTariff
{
    private int id;
    private int contractId;
    /**
     * Starts empty rather than null.
     */
    private String title = "";
    private int treeId;
    /**
     * date1 and date2 are mutable Calendar objects stored and returned by reference, so changing
     * one outside also changes this bean; both start null.
     */
    private Calendar date1;
    private Calendar date2;
    private int position;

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

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public int getTreeId()
    {
        return treeId;
    }

    public void setTreeId( int treeId )
    {
        this.treeId = treeId;
    }

    public Calendar getDate1()
    {
        return date1;
    }

    public void setDate1( Calendar date1 )
    {
        this.date1 = date1;
    }

    public Calendar getDate2()
    {
        return date2;
    }

    public void setDate2( Calendar date2 )
    {
        this.date2 = date2;
    }

    public int getPosition()
    {
        return position;
    }

    public void setPosition( int position )
    {
        this.position = position;
    }
}
