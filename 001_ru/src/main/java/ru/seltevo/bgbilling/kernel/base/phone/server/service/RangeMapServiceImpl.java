/*
 * Implements the range-group web service over RangeMapDao and RangeMapItemDao, opening a DAO per
 * call on the service connection. Single-range edits and every imported line pass through
 * checkRange before anything is written. Import parses and validates all of the text first, then
 * clears or merges the ranges. Export writes the same semicolon format that parse reads, so
 * exported text can be imported again.
 */
package ru.seltevo.bgbilling.kernel.base.phone.server.service;

import jakarta.activation.DataHandler;
import jakarta.jws.WebService;
import jakarta.mail.util.ByteArrayDataSource;
import jakarta.xml.ws.Holder;

import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMap;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMapItem;
import ru.seltevo.bgbilling.kernel.base.phone.common.service.RangeMapService;
import ru.seltevo.bgbilling.kernel.base.phone.server.bean.RangeMapDao;
import ru.seltevo.bgbilling.kernel.base.phone.server.bean.RangeMapItemDao;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;

@WebService(endpointInterface = "ru.seltevo.bgbilling.kernel.base.phone.common.service.RangeMapService")
public class RangeMapServiceImpl
    extends AbstractService
    implements RangeMapService
{
    private static final String DATE_FORMAT = "dd.MM.yyyy";

    @Override
    public List<RangeMap> rangeMapList( String orderBy )
        throws BGException
    {
        try( RangeMapDao dao = new RangeMapDao( getConnection() ) )
        {
            // Only "title" sorts by title; any other value, null included, sorts by id.
            return dao.list( null, "title".equals( orderBy ) ? "title" : "id" );
        }
    }

    @Override
    public void rangeMapUpdate( RangeMap rangeMap )
        throws BGException
    {
        if( rangeMap.getTitle() == null || rangeMap.getTitle().isBlank() )
        {
            throw new BGMessageException( "Введите название" );
        }
        try( RangeMapDao dao = new RangeMapDao( getConnection() ) )
        {
            dao.update( rangeMap );
        }
    }

    @Override
    public void rangeMapDelete( int id )
        throws BGException
    {
        try( RangeMapDao dao = new RangeMapDao( getConnection() ); RangeMapItemDao itemDao = new RangeMapItemDao( getConnection(), id ) )
        {
            // The group's ranges are removed before the group row itself.
            itemDao.deleteAll();
            dao.delete( id );
        }
    }

    @Override
    public List<RangeMapItem> rangeMapItemList( int mapId, String node )
        throws BGException
    {
        try( RangeMapItemDao dao = new RangeMapItemDao( getConnection(), mapId ) )
        {
            return dao.list( node );
        }
    }

    @Override
    public int rangeMapItemUpdate( int mapId, RangeMapItem item )
        throws BGException
    {
        // An empty line prefix makes the error message name only the range.
        checkRange( item, "" );
        try( RangeMapItemDao dao = new RangeMapItemDao( getConnection(), mapId ) )
        {
            dao.update( item );
            // For a new range this is the id generated by the insert.
            return item.getId();
        }
    }

    @Override
    public void rangeMapItemDelete( int mapId, int itemId )
        throws BGException
    {
        try( RangeMapItemDao dao = new RangeMapItemDao( getConnection(), mapId ) )
        {
            dao.deleteItem( itemId );
        }
    }

    @Override
    public void rangeMapImport( int mapId, boolean update, String prefix, String data )
        throws BGException
    {
        // Parsing happens before the DAO opens, so one bad line rejects the whole import before
        // any range is deleted or written.
        List<RangeMapItem> items = parse( prefix, data );
        try( RangeMapItemDao dao = new RangeMapItemDao( getConnection(), mapId ) )
        {
            if( !update )
            {
                dao.deleteAll();
            }
            for( RangeMapItem item : items )
            {
                // In update mode an existing range with identical bounds takes over its id and is
                // overwritten; any other range is inserted. In replace mode every range is new.
                RangeMapItem old = update ? dao.find( item.getRangeFrom(), item.getRangeTo() ) : null;
                if( old != null )
                {
                    item.setId( old.getId() );
                }
                dao.update( item );
            }
        }
    }

    @Override
    public void rangeMapExport( int mapId, String node, Holder<DataHandler> data )
        throws BGException
    {
        SimpleDateFormat format = new SimpleDateFormat( DATE_FORMAT );
        StringBuilder result = new StringBuilder();
        for( RangeMapItem item : rangeMapItemList( mapId, node ) )
        {
            // Each line reads "from-to;title;from date;to date", with empty fields for missing
            // dates; toString writes a single bound when both bounds are equal.
            result.append( item ).append( ';' ).append( item.getTitle() ).append( ';' )
                .append( item.getDateFrom() != null ? format.format( item.getDateFrom() ) : "" ).append( ';' )
                .append( item.getDateTo() != null ? format.format( item.getDateTo() ) : "" ).append( '\n' );
        }
        data.value = new DataHandler( new ByteArrayDataSource( result.toString().getBytes( StandardCharsets.UTF_8 ), "text/plain" ) );
    }

    /**
     * Разбор строк импорта "от[-до];название[;дата с[;дата по]]" (или через табуляцию); пустые строки пропускаются.
     */
    static List<RangeMapItem> parse( String prefix, String data )
        throws BGMessageException
    {
        prefix = prefix != null ? prefix.trim() : "";
        // Strict parsing rejects out-of-range days or months instead of rolling them into the next
        // month.
        SimpleDateFormat format = new SimpleDateFormat( DATE_FORMAT );
        format.setLenient( false );

        List<RangeMapItem> result = new ArrayList<>();
        // Splitting on an optional \r handles both Windows and Unix line endings.
        String[] lines = data.split( "\r?\n" );
        for( int i = 0; i < lines.length; i++ )
        {
            if( lines[i].isBlank() )
            {
                continue;
            }
            // Line numbers are 1-based and also count the skipped blank lines, so they match the
            // user's text.
            String line = "Строка " + (i + 1) + ". ";
            // The -1 limit keeps trailing empty fields, so "…;title;;" still has four fields.
            String[] fields = lines[i].split( "[;\t]", -1 );
            // The limit of 2 splits only at the first dash. "495000" alone gives one part, and it
            // becomes both bounds.
            String[] range = fields[0].trim().split( "-", 2 );

            RangeMapItem item = new RangeMapItem();
            // The trimmed prefix goes in front of both bounds: prefix "7" and "495000-495999" give
            // 7495000-7495999.
            item.setRangeFrom( prefix + range[0].trim() );
            item.setRangeTo( prefix + range[range.length - 1].trim() );
            item.setTitle( fields.length > 1 ? fields[1].trim() : "" );
            try
            {
                item.setDateFrom( parseDate( format, fields, 2 ) );
                item.setDateTo( parseDate( format, fields, 3 ) );
            }
            catch( ParseException e )
            {
                throw new BGMessageException( line + "Неверная дата, ожидается " + DATE_FORMAT.toLowerCase() );
            }
            checkRange( item, line );
            result.add( item );
        }
        return result;
    }

    private static Date parseDate( SimpleDateFormat format, String[] fields, int index )
        throws ParseException
    {
        return fields.length > index && !fields[index].isBlank() ? format.parse( fields[index].trim() ) : null;
    }

    /**
     * Границы - непустые строки цифр одной длины, "от" не больше "до".
     */
    static void checkRange( RangeMapItem item, String line )
        throws BGMessageException
    {
        String from = item.getRangeFrom();
        String to = item.getRangeTo();
        // "7495000-7495999" passes. "749500-7495999" fails on length, "7495999-7495000" fails
        // because from is greater than to, and "74a" fails the digit check.
        if( from == null || to == null || !from.matches( "\\d+" ) || !to.matches( "\\d+" ) || from.length() != to.length() || from.compareTo( to ) > 0 )
        {
            throw new BGMessageException( line + "Неверный диапазон " + from + "-" + to + ", ожидаются номера одной длины, начало не больше конца" );
        }
    }
}
