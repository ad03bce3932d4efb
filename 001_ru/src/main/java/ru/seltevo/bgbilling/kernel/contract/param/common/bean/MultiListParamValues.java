/*
 * List of the items chosen for a multi-list parameter, convertible to and from one ';'-separated
 * string.
 */
package ru.seltevo.bgbilling.kernel.contract.param.common.bean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.seltevo.common.Utils;

/**
 * Выбранные значения параметра-мультисписка.
 */
public class MultiListParamValues
    extends ArrayList<ListParamValue>
{
    /**
     * Названия значений по алфавиту через ";".
     */
    public String toStringValue()
    {
        // Titles come from each item's toString and are sorted as plain strings, so items B and A
        // give A;B whatever their order in the list.
        List<String> titles = new ArrayList<>();
        for( ListParamValue value : this )
        {
            titles.add( value.toString() );
        }
        Collections.sort( titles );
        return Utils.toString( titles, ";" );
    }

    /**
     * Значения из названий через ";" (как у toStringValue): каждое - своё значение с кодом -1.
     */
    public void parseTitleValue( String title )
    {
        // Existing items are dropped first; each parsed entry gets id -1, so its toString returns
        // customValue, which holds the parsed text.
        clear();
        for( String item : Utils.toList( title, ";" ) )
        {
            ListParamValue value = new ListParamValue();
            value.setId( -1 );
            value.setValue( item );
            value.setCustomValue( item );
            add( value );
        }
    }
}
