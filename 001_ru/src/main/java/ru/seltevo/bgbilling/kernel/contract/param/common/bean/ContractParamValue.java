/*
 * Bean for the value of a contract-reference parameter: id is the parameter code, title the
 * referenced contract's number and comment its comment, all set and read through plain accessors
 * with no checks.
 */
package ru.seltevo.bgbilling.kernel.contract.param.common.bean;

/**
 * Значение параметра-договора: код параметра, номер и комментарий договора-значения.
 */
public class ContractParamValue
{
    private int id;
    private String title;
    private String comment;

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

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }
}
