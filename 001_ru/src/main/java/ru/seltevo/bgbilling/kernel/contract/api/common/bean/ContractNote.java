/*
 * Mutable bean for a note on a contract: the identifier through Id, the contract and user codes, a
 * timestamp, a title, a comment text and a visibility flag. Each field has a plain getter and
 * setter pair.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.bean;

import java.time.LocalDateTime;

import ru.seltevo.common.model.Id;

/**
 * Примечание к договору; скрытое (visible=false) не показывается абоненту.
 */
public class ContractNote
    extends Id
{
    private int contractId;
    private int userId;
    private LocalDateTime dateTime;
    private String title;
    private String comment;
    /**
     * Defaults to false, so a note filled without setVisible(true) counts as hidden from the
     * subscriber.
     */
    private boolean visible;

    public int getContractId()
    {
        return contractId;
    }

    public void setContractId( int contractId )
    {
        this.contractId = contractId;
    }

    public int getUserId()
    {
        return userId;
    }

    public void setUserId( int userId )
    {
        this.userId = userId;
    }

    public LocalDateTime getDateTime()
    {
        return dateTime;
    }

    public void setDateTime( LocalDateTime dateTime )
    {
        this.dateTime = dateTime;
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

    public boolean isVisible()
    {
        return visible;
    }

    public void setVisible( boolean visible )
    {
        this.visible = visible;
    }
}
