package ru.seltevo.bgbilling.kernel.admin.mail.server.bean;

import java.util.ArrayList;
import java.util.List;

/**
 * Письмо: договор, получатели (через запятую), тема и части (вложения).
 */
public abstract class MailData
{
    private int contractId;
    private String recipients;
    private String subject;
    private final List<Part> parts = new ArrayList<>();

    public int getContractId()
    {
        return contractId;
    }

    public void setContractId( int contractId )
    {
        this.contractId = contractId;
    }

    public String getRecipients()
    {
        return recipients;
    }

    public void setRecipients( String recipients )
    {
        this.recipients = recipients;
    }

    public String getSubject()
    {
        return subject;
    }

    public void setSubject( String subject )
    {
        this.subject = subject;
    }

    public List<Part> getParts()
    {
        return parts;
    }

    /**
     * Часть письма: disposition - inline или attachment.
     */
    public void addPart( String name, String disposition, String contentType, String fileName, byte[] data )
    {
        parts.add( new Part( name, disposition, contentType, fileName, data ) );
    }

    public record Part( String name, String disposition, String contentType, String fileName, byte[] data )
    {
    }
}
