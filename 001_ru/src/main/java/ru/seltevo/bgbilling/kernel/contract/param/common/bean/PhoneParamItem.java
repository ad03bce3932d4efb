/*
 * Bean for one number of a phone parameter: the number, its format and a comment, stored as given;
 * PhoneParamValue joins these three with ';' when it builds its text form.
 */
package ru.seltevo.bgbilling.kernel.contract.param.common.bean;

/**
 * Номер параметра-телефона: номер, формат, комментарий.
 */
public class PhoneParamItem
{
    private String phone;
    private String format;
    private String comment;

    public String getPhone()
    {
        return phone;
    }

    public void setPhone( String phone )
    {
        this.phone = phone;
    }

    public String getFormat()
    {
        return format;
    }

    public void setFormat( String format )
    {
        this.format = format;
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
