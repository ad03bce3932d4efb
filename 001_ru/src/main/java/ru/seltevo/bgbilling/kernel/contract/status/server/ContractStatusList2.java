/*
 * Immutable list of a contract's status periods, with times in ms and an end of 0 meaning no end.
 * update and remove copy the entries into a new list, and the receiver is never changed.
 */
package ru.seltevo.bgbilling.kernel.contract.status.server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Неизменяемый список периодов статусов договора (время в мс, 0 в конце - без конца);
 * update и remove возвращают новый список.
 */
public class ContractStatusList2
{
    /**
     * Each entry is a long[4] of {id, timeFrom, timeTo, status}, kept in order of timeFrom.
     */
    private final List<long[]> items;

    public ContractStatusList2()
    {
        // The empty list is immutable, which is safe because no method writes to items.
        this( Collections.emptyList() );
    }

    private ContractStatusList2( List<long[]> items )
    {
        this.items = items;
    }

    /**
     * Список с периодом id (заменённым или добавленным).
     */
    public ContractStatusList2 update( int id, long timeFrom, long timeTo, int status )
    {
        // The old arrays are shared with the new list rather than copied; nothing writes to them.
        List<long[]> result = new ArrayList<>();
        for( long[] item : items )
        {
            if( item[0] != id )
            {
                result.add( item );
            }
        }
        // The new period is appended after any entry with the same id is dropped. For example,
        // updating id 2 in [1, 2, 3] gives [1, 3, 2], and sorting by start then restores time
        // order.
        result.add( new long[] { id, timeFrom, timeTo, status } );
        // The sort is stable, so entries with the same start keep their relative order.
        result.sort( ( a, b ) -> Long.compare( a[1], b[1] ) );
        return new ContractStatusList2( result );
    }

    /**
     * Список без периода id.
     */
    public ContractStatusList2 remove( int id, long timeFrom, long timeTo, int status )
    {
        // Matches on id only; the time and status arguments do not affect which entry is removed.
        List<long[]> result = new ArrayList<>( items );
        result.removeIf( item -> item[0] == id );
        return new ContractStatusList2( result );
    }

    @Override
    public String toString()
    {
        StringBuilder result = new StringBuilder();
        for( long[] item : items )
        {
            // An end time of 0 prints nothing after the dash, marking a period with no end.
            result.append( item[0] ).append( ": " ).append( item[3] ).append( " " )
                .append( new java.util.Date( item[1] ) ).append( " - " ).append( item[2] > 0 ? new java.util.Date( item[2] ) : "" ).append( '\n' );
        }
        return result.toString();
    }
}
