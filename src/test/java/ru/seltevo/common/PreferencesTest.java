/*
 * Builds Preferences from one string split by a given separator. It checks that the typed getters
 * fall back to the default when a key is missing or its value does not parse, and that sub returns
 * only the entries under a prefix, with the prefix stripped from their keys.
 */
package ru.seltevo.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;

/**
 * The settings rules the server's start reads its options by.
 */
public class PreferencesTest
{
    @Test
    void typedValuesFallBackToDefaults()
    {
        // Entries are split on ";"; the value of "bad" is not a number, which lets the fallback be
        // tested.
        Preferences setup = new Preferences( "port.admin=2007;bgui.enable=1;max=1.5;bad=x", ";" );
        assertEquals( 2007, setup.getInt( "port.admin", 2005 ) );
        // "x" does not parse as an int, so the default 2005 is returned.
        assertEquals( 2005, setup.getInt( "bad", 2005 ) );
        assertEquals( 100, setup.getInt( "missing", 100 ) );
        // The stored value "1" reads as true.
        assertTrue( setup.getBoolean( "bgui.enable", false ) );
        assertFalse( setup.getBoolean( "missing", false ) );
        assertEquals( new BigDecimal( "1.5" ), setup.getBigDecimal( "max", null ) );
        assertEquals( "d", setup.get( "missing", "d" ) );
    }

    @Test
    void subKeepsOnlyThePrefixAndStripsIt()
    {
        // Entries are split on newlines; the second key starts with "webui." rather than
        // "webroot.", so sub leaves it out and the result holds one entry, keyed "404".
        Preferences setup = new Preferences( "webroot.server.error.404=/e404.html\nwebui.server.error.500=/e.html", "\n" );
        ParameterMap errors = setup.sub( "webroot.server.error." );
        assertEquals( 1, errors.size() );
        assertEquals( "/e404.html", errors.get( "404" ) );
    }
}
