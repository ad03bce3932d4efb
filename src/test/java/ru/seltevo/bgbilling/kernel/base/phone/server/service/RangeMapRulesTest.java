/*
 * Checks how one range item matches a search string, and how import text is split into items with
 * line-numbered errors.
 */
package ru.seltevo.bgbilling.kernel.base.phone.server.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.base.phone.common.bean.RangeMapItem;

/**
 * The range search of the editor (RangeMapItem.matches) and the parsing of import lines.
 */
public class RangeMapRulesTest
{
    @Test
    void matches()
        throws Exception
    {
        // An empty prefix leaves the bounds as written.
        RangeMapItem item = RangeMapServiceImpl.parse( "", "7495000-7495999;Москва" ).get( 0 );
        assertTrue( item.matches( "7495123" ) );
        // Longer digit strings and prefixes of the bounds still match, and "моск" matches the
        // title "Москва" regardless of case.
        assertTrue( item.matches( "74951234567" ) );
        assertTrue( item.matches( "7495" ) );
        assertTrue( item.matches( "моск" ) );
        assertFalse( item.matches( "7496" ) );
        assertFalse( item.matches( "7494999" ) );
        assertFalse( item.matches( " " ) );
    }

    @Test
    void parse()
        throws Exception
    {
        // The prefix 7 is put before both bounds, and the CRLF ending and the empty line are
        // skipped. Tabs separate fields like semicolons do. The third field is dateFrom, so the
        // second line's empty third field leaves dateFrom null.
        List<RangeMapItem> items = RangeMapServiceImpl.parse( "7", "812000-812499;Юг;01.01.2026\r\n\r\n813\tОбласть\t\t31.12.2026\n" );
        assertEquals( 2, items.size() );
        assertEquals( "7812000-7812499", items.get( 0 ).toString() );
        assertEquals( "Юг", items.get( 0 ).getTitle() );
        assertNull( items.get( 0 ).getDateTo() );
        assertEquals( "7813", items.get( 1 ).toString() );
        assertNull( items.get( 1 ).getDateFrom() );

        // Lines are counted from 1, and an impossible calendar date such as 31.02 is refused.
        assertEquals( "Строка 2. Неверная дата, ожидается dd.mm.yyyy",
            assertThrows( BGMessageException.class, () -> RangeMapServiceImpl.parse( "", "7495;М\n7499;М;31.02.2026" ) ).getMessage() );
        // Bounds of unequal length (4 and 5 digits) and non-digit numbers are refused.
        assertThrows( BGMessageException.class, () -> RangeMapServiceImpl.parse( "", "7495-74999;М" ) );
        assertThrows( BGMessageException.class, () -> RangeMapServiceImpl.parse( "", "abc;М" ) );
    }
}
