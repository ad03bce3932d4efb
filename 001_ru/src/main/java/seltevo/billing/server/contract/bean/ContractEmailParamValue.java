/*
 * Mutable holder for one e-mail parameter value. The setter stores the Set reference it is given,
 * so later changes to that set show through getMailSet. The set stays null until setMailSet is
 * called.
 */
package seltevo.billing.server.contract.bean;

import java.util.Set;

/**
 * Значение параметра e-mail: код записи, адреса текстом и коды рассылок.
 */
public class ContractEmailParamValue
{
    private int emailId;
    private String email;
    private Set<Integer> mailSet;

    public int getEmailId()
    {
        return emailId;
    }

    public void setEmailId( int emailId )
    {
        this.emailId = emailId;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail( String email )
    {
        this.email = email;
    }

    public Set<Integer> getMailSet()
    {
        return mailSet;
    }

    public void setMailSet( Set<Integer> mailSet )
    {
        this.mailSet = mailSet;
    }
}
