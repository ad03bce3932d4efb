/*
 * Holds the numbers of a phone parameter as a list of PhoneParamItem, plus a separate text field
 * phones. Items are only appended, read by position or rendered by getData. setPhones and
 * addPhoneItem are independent, so nothing here keeps phones in step with the list.
 */
package ru.seltevo.bgbilling.kernel.contract.param.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.Utils;

/**
 * Значение параметра-телефона: номера и они же текстом (phones).
 */
public class PhoneParamValue
{
    private final List<PhoneParamItem> items = new ArrayList<>();
    private String phones;

    public int size()
    {
        return items.size();
    }

    /**
     * Номер по порядку с 0; вне списка - null.
     */
    public PhoneParamItem getPhoneItem( int n )
    {
        // Any out-of-range position, negative ones included, gives null instead of an exception.
        return n >= 0 && n < items.size() ? items.get( n ) : null;
    }

    public void addPhoneItem( PhoneParamItem item )
    {
        items.add( item );
    }

    public String getPhones()
    {
        return phones;
    }

    public void setPhones( String phones )
    {
        this.phones = phones;
    }

    /**
     * Номера для истории: по строке "номер;формат;комментарий".
     */
    public String getData()
    {
        StringBuilder result = new StringBuilder();
        for( PhoneParamItem item : items )
        {
            // A newline goes only between lines: items (111,A,x) and (222,B,y) give 111;A;x, a
            // newline, then 222;B;y, and no items give an empty string.
            if( result.length() > 0 )
            {
                result.append( '\n' );
            }
            result.append( Utils.maskNull( item.getPhone() ) ).append( ';' ).append( Utils.maskNull( item.getFormat() ) ).append( ';' )
                .append( Utils.maskNull( item.getComment() ) );
        }
        return result.toString();
    }
}
