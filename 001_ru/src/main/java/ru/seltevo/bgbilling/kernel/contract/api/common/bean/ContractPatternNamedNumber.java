/*
 * Mutable bean for a named counter used by contract number patterns. Code and title come from
 * IdTitle, and the comment, last issued index and digit count each have a getter and setter.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Именованный счётчик номеров договоров (${number:код} в шаблоне номера): последний выданный номер (index) и число цифр.
 */
public class ContractPatternNamedNumber
    extends IdTitle
{
    /**
     * Starts empty rather than null.
     */
    private String comment = "";
    /**
     * The last number already handed out, not the next one to issue.
     */
    private int index;
    private int countNumber;

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    public int getIndex()
    {
        return index;
    }

    public void setIndex( int index )
    {
        this.index = index;
    }

    public int getCountNumber()
    {
        return countNumber;
    }

    public void setCountNumber( int countNumber )
    {
        this.countNumber = countNumber;
    }
}
