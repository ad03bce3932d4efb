/*
 * Holds an e-mail attribute value as a list of contacts, each an address with an optional
 * recipient name. parse turns stored text into contacts, getData joins them back into one string,
 * and check validates every address against a regular expression. Both bracketed items such as
 * "Name <addr>" and bare addresses are read, so text written by getData parses back to the same
 * addresses.
 */
package ru.seltevo.oss.kernel.entity.common.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.Utils;

/**
 * Значение атрибута e-mail: адреса с именами; в тексте - "Имя &lt;адрес&gt;, &lt;адрес&gt;".
 */
public class EntityAttrEmail
    extends EntityAttr
{
    private static final Pattern ITEM = Pattern.compile( "\\s*([^<,]*?)\\s*<([^>]*)>" );
    private static final Pattern ADDRESS = Pattern.compile( "[^@\\s<>,;]+@[^@\\s<>,;]+\\.[^@\\s<>,;]+" );

    private List<EmailContact> contactList = new ArrayList<>();

    public EntityAttrEmail()
    {
    }

    public EntityAttrEmail( int entityId, int entitySpecAttrId )
    {
        super( entityId, entitySpecAttrId );
    }

    public List<EmailContact> getContactList()
    {
        return contactList;
    }

    public void setContactList( List<EmailContact> contactList )
    {
        this.contactList = contactList;
    }

    public void addContact( String address, String name )
    {
        // The parameter order is address then name, but EmailContact takes name then value, so the
        // arguments are swapped on purpose here.
        contactList.add( new EmailContact( name, address ) );
    }

    /**
     * Адреса без имён.
     */
    public List<String> getAddressList()
    {
        // Keeps the order of contactList, so index i here is contact i.
        List<String> result = new ArrayList<>();
        for( EmailContact contact : contactList )
        {
            result.add( contact.getValue() );
        }
        return result;
    }

    /**
     * Адреса текстом, как они хранятся.
     */
    public String getData()
    {
        StringBuilder result = new StringBuilder();
        for( EmailContact contact : contactList )
        {
            // The separator is written only between items, so one contact gives no leading or
            // trailing comma.
            if( result.length() > 0 )
            {
                result.append( ", " );
            }
            // Appends via EmailContact.toString, giving "Name <addr>" or "<addr>" when the name is
            // blank.
            result.append( contact );
        }
        return result.toString();
    }

    /**
     * Разбор текста "Имя &lt;адрес&gt;, &lt;адрес&gt;"; адрес без скобок тоже принимается.
     */
    public static EntityAttrEmail parse( int entityId, int entitySpecAttrId, String data )
    {
        EntityAttrEmail result = new EntityAttrEmail( entityId, entitySpecAttrId );
        // Blank input gives an object with an empty contact list, never null.
        if( Utils.isBlankString( data ) )
        {
            return result;
        }
        if( data.indexOf( '<' ) < 0 )
        {
            for( String address : Utils.toList( data, ",; " ) )
            {
                result.addContact( address, "" );
            }
            return result;
        }
        Matcher m = ITEM.matcher( data );
        // pos marks the end of the last bracketed match; text between matches is read as bare
        // addresses so none are lost.
        int pos = 0;
        while( m.find() )
        {
            addBareAddresses( result, data.substring( pos, m.start() ) );
            result.addContact( m.group( 2 ).trim(), m.group( 1 ).trim() );
            pos = m.end();
        }
        // Picks up bare addresses after the last bracketed item; with no match at all pos is 0 and
        // the whole text is read here.
        addBareAddresses( result, data.substring( pos ) );
        return result;
    }

    private static void addBareAddresses( EntityAttrEmail result, String text )
    {
        for( String address : Utils.toList( text, ",; " ) )
        {
            result.addContact( address, "" );
        }
    }

    /**
     * Проверка адресов: каждый должен быть вида имя@домен.зона.
     */
    public static void check( EntityAttrEmail attr )
        throws BGMessageException
    {
        // Stops at the first bad address; an empty list passes without error.
        for( String address : attr.getAddressList() )
        {
            if( address == null || !ADDRESS.matcher( address ).matches() )
            {
                throw new BGMessageException( "Неверный адрес e-mail: " + address );
            }
        }
    }

    @Override
    public int getType()
    {
        return EntitySpecAttrType.EMAIL.getCode();
    }

    @Override
    public String toString()
    {
        return getData();
    }

    /**
     * Адрес e-mail (value) с именем получателя (name).
     */
    public static class EmailContact
        implements Serializable
    {
        private String name;
        private String value;

        public EmailContact()
        {
        }

        public EmailContact( String name, String value )
        {
            this.name = name;
            this.value = value;
        }

        public String getName()
        {
            return name;
        }

        public void setName( String name )
        {
            this.name = name;
        }

        public String getValue()
        {
            return value;
        }

        public void setValue( String value )
        {
            this.value = value;
        }

        @Override
        public String toString()
        {
            // A blank name is dropped, giving "<addr>"; otherwise the name and one space come
            // before the bracketed address.
            return (Utils.isBlankString( name ) ? "" : name + " ") + "<" + value + ">";
        }

        /**
         * Адрес электронной почты (значение контакта).
         */
        public String getAddress()
        {
            // Returns the same field as getValue.
            return value;
        }
    }
}
