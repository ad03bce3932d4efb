/*
 * Keeps a contract's option periods as long arrays {optionId, id, timeFrom, timeTo}. Each change
 * copies the backing list and returns a new instance, so an existing instance never changes and
 * can be shared between readers.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.bean;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Неизменяемый список периодов тарифных опций договора (опция, запись, время с - по в мс, 0 - без границы);
 * add, update и remove возвращают новый список.
 */
public class ContractTariffOptionList
{
    private final List<long[]> items;

    public ContractTariffOptionList()
    {
        // Starts from the immutable empty list, which works because every change copies the items
        // into a new ArrayList first.
        this( Collections.emptyList() );
    }

    private ContractTariffOptionList( List<long[]> items )
    {
        this.items = items;
    }

    public ContractTariffOptionList add( int optionId, int id, long timeFrom, long timeTo )
    {
        List<long[]> result = new ArrayList<>( items );
        result.add( new long[] { optionId, id, timeFrom, timeTo } );
        return new ContractTariffOptionList( result );
    }

    public ContractTariffOptionList update( int optionId, int id, long timeFrom, long timeTo )
    {
        // Removes by record id and then appends, so the updated entry moves to the end of the
        // list.
        return remove( optionId, id, timeFrom, timeTo ).add( optionId, id, timeFrom, timeTo );
    }

    public ContractTariffOptionList remove( int optionId, int id, long timeFrom, long timeTo )
    {
        List<long[]> result = new ArrayList<>( items );
        // Matches only the record id: optionId and the times are ignored, and every entry with
        // that id is dropped.
        result.removeIf( item -> item[1] == id );
        return new ContractTariffOptionList( result );
    }
}
