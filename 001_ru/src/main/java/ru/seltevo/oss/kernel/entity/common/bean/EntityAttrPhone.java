/*
 * Holds a phone attribute value as an ordered list of contacts, each a number with an optional
 * comment. getData joins the list into one display string, and getUnformattedPhoneList gives the
 * same numbers reduced to digits, one entry per contact in the same order. toString returns
 * getData, so both share one text format.
 */
package ru.seltevo.oss.kernel.entity.common.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.Utils;

/**
 * Значение атрибута-телефона: номера с комментариями.
 */
public class EntityAttrPhone
    extends EntityAttr
{
    private List<PhoneContact> contactList = new ArrayList<>();

    public EntityAttrPhone()
    {
    }

    public EntityAttrPhone( int entityId, int entitySpecAttrId )
    {
        super( entityId, entitySpecAttrId );
    }

    public List<PhoneContact> getContactList()
    {
        return contactList;
    }

    public void setContactList( List<PhoneContact> contactList )
    {
        this.contactList = contactList;
    }

    public void addContact( String phone, String comment )
    {
        // Argument order is phone, then comment.
        contactList.add( new PhoneContact( phone, comment ) );
    }

    /**
     * Номера только цифрами.
     */
    public List<String> getUnformattedPhoneList()
    {
        List<String> result = new ArrayList<>();
        for( PhoneContact contact : contactList )
        {
            // Every non-digit is removed: "+7 (495) 123-45-67" gives "74951234567". A null phone
            // gives "" instead of being skipped, so index i still matches contact i.
            result.add( contact.getPhone() != null ? contact.getPhone().replaceAll( "\\D", "" ) : "" );
        }
        return result;
    }

    /**
     * Номера текстом: "номер (комментарий), номер".
     */
    public String getData()
    {
        StringBuilder result = new StringBuilder();
        for( PhoneContact contact : contactList )
        {
            // The ", " separator goes only between contacts, never at the start or end.
            if( result.length() > 0 )
            {
                result.append( ", " );
            }
            result.append( contact.getPhone() );
            // The comment is added in parentheses only when it is not blank: two contacts give
            // "123 (office), 456".
            if( Utils.notBlankString( contact.getComment() ) )
            {
                result.append( " (" ).append( contact.getComment() ).append( ")" );
            }
        }
        return result.toString();
    }

    @Override
    public int getType()
    {
        return EntitySpecAttrType.PHONE.getCode();
    }

    @Override
    public String toString()
    {
        return getData();
    }

    /**
     * Номер телефона с комментарием.
     */
    public static class PhoneContact
        implements Serializable
    {
        private String phone;
        private String comment;

        public PhoneContact()
        {
        }

        public PhoneContact( String phone, String comment )
        {
            this.phone = phone;
            this.comment = comment;
        }

        public String getPhone()
        {
            return phone;
        }

        public void setPhone( String phone )
        {
            this.phone = phone;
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
}
