/*
 * Helpers shared by the program: tolerant parsing of numbers, booleans, dates and delimited lists,
 * formatting and masking of values, bitmask packing, reflective class creation, classpath scanning
 * and runtime diagnostics. The list parsers build on toList, which splits on a set of delimiter
 * characters. Several numeric helpers use parseInt, which turns bad input into a default value
 * instead of an exception. The only shared state is the logger, which newInstance and getClassList
 * use to report the failures they swallow.
 */
package ru.seltevo.common;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import java.util.Arrays;
import java.util.Date;
import ru.seltevo.common.model.Period;

/**
 * Общие утилиты.
 */
public class Utils
{
    private static final Logger logger = LogManager.getLogger();

    public static int parseInt( String value, int defaultValue )
    {
        if( value == null )
        {
            return defaultValue;
        }
        try
        {
            // Surrounding spaces are trimmed. Non-numeric text, or a value beyond int range such
            // as "2147483648", gives defaultValue.
            return Integer.parseInt( value.trim() );
        }
        catch( NumberFormatException e )
        {
            return defaultValue;
        }
    }

    public static int parseInt( String value )
    {
        return parseInt( value, 0 );
    }

    public static boolean isBlankString( String value )
    {
        // Whitespace-only text counts as blank here but not as empty in isEmptyString: " " is
        // blank but not empty.
        return value == null || value.trim().length() == 0;
    }

    public static boolean notBlankString( String value )
    {
        return !isBlankString( value );
    }

    public static boolean isEmptyString( String value )
    {
        return value == null || value.length() == 0;
    }

    public static boolean notEmptyString( String value )
    {
        return !isEmptyString( value );
    }

    public static boolean isEmptyCollection( Collection<?> collection )
    {
        return collection == null || collection.isEmpty();
    }

    public static boolean notEmptyCollection( Collection<?> collection )
    {
        return !isEmptyCollection( collection );
    }

    /**
     * Строка значений через запятую, точку с запятой или пробел - в список; для null - пустой список.
     */
    public static ArrayList<String> toList( String value )
    {
        return toList( value, ",; " );
    }

    public static ArrayList<String> toList( String value, String delims )
    {
        ArrayList<String> result = new ArrayList<>();
        if( value != null )
        {
            // Each character of delims is a separator, and consecutive separators give no empty
            // tokens, so "1, 2;;3" gives [1, 2, 3]. The trim removes spaces when a caller's delims
            // leave out the space.
            java.util.StringTokenizer st = new java.util.StringTokenizer( value, delims );
            while( st.hasMoreTokens() )
            {
                String token = st.nextToken().trim();
                if( token.length() > 0 )
                {
                    result.add( token );
                }
            }
        }
        return result;
    }

    public static String toString( Collection<?> values )
    {
        return toString( values, "," );
    }

    /**
     * Не более maxCount значений через запятую (0 - все).
     */
    public static String toString( Collection<?> values, int maxCount )
    {
        // A null collection or a non-positive maxCount keeps every value. Otherwise the first
        // maxCount elements in iteration order are kept.
        return toString( values == null || maxCount <= 0 ? values : values.stream().limit( maxCount ).toList(), "," );
    }

    public static String toString( Collection<?> values, String delim )
    {
        StringBuilder result = new StringBuilder();
        if( values != null )
        {
            for( Object value : values )
            {
                // The separator goes before every element except the first. Null elements print as
                // "null".
                if( result.length() > 0 )
                {
                    result.append( delim );
                }
                result.append( value );
            }
        }
        return result.toString();
    }

    /**
     * Экземпляр класса по имени, если он приводится к type; иначе null.
     */
    @SuppressWarnings( "unchecked" )
    public static <T> T newInstance( String className, Class<T> type )
    {
        try
        {
            // Class.forName initialises the class. The assignability check runs before any
            // instance is made, so an unrelated class is never constructed.
            Class<?> clazz = Class.forName( className );
            if( !type.isAssignableFrom( clazz ) )
            {
                return null;
            }
            // Requires a public no-argument constructor.
            return (T)clazz.getConstructor().newInstance();
        }
        catch( Throwable e )
        {
            // Any Throwable, including exceptions thrown by the constructor, is only logged at
            // debug level and turned into null.
            logger.debug( "Can't create " + className + ": " + e );
            return null;
        }
    }

    /**
     * Классы пакета из каталогов и jar-файлов classpath.
     */
    public static List<Class<?>> getClassList( String packageName )
    {
        List<Class<?>> result = new ArrayList<>();
        // Resource names use slashes, so the package is looked up as a folder path in every
        // classpath root.
        String path = packageName.replace( '.', '/' );
        try
        {
            ClassLoader loader = Thread.currentThread().getContextClassLoader();
            Enumeration<URL> urls = loader.getResources( path );
            List<String> names = new ArrayList<>();
            while( urls.hasMoreElements() )
            {
                URL url = urls.nextElement();
                if( "file".equals( url.getProtocol() ) )
                {
                    // The URL path is percent-encoded, so it is decoded before use as a file name.
                    // Only direct children are listed, so subpackages are not scanned.
                    File[] files = new File( URLDecoder.decode( url.getPath(), StandardCharsets.UTF_8 ) ).listFiles();
                    if( files != null )
                    {
                        for( File file : files )
                        {
                            if( file.getName().endsWith( ".class" ) )
                            {
                                // Strips the six characters of ".class".
                                names.add( packageName + "." + file.getName().substring( 0, file.getName().length() - 6 ) );
                            }
                        }
                    }
                }
                else if( "jar".equals( url.getProtocol() ) )
                {
                    JarFile jar = ((JarURLConnection)url.openConnection()).getJarFile();
                    for( JarEntry entry : java.util.Collections.list( jar.entries() ) )
                    {
                        String name = entry.getName();
                        // Keeps only entries directly inside the package folder: the prefix must
                        // match and no further slash may follow it, which excludes subpackages.
                        if( name.startsWith( path + "/" ) && name.endsWith( ".class" ) && name.indexOf( '/', path.length() + 1 ) < 0 )
                        {
                            names.add( name.substring( 0, name.length() - 6 ).replace( '/', '.' ) );
                        }
                    }
                }
            }
            // Names are gathered from all roots first and loaded afterwards. Nested and anonymous
            // classes, whose names contain "$", are skipped.
            for( String name : names )
            {
                if( !name.contains( "$" ) )
                {
                    // The false argument loads the class without running its static initialisers.
                    result.add( Class.forName( name, false, loader ) );
                }
            }
        }
        catch( IOException | ClassNotFoundException e )
        {
            // A scan failure leaves the list empty, while a load failure keeps the classes loaded
            // before it. In both cases the error is logged, not thrown.
            logger.error( e.getMessage(), e );
        }
        return result;
    }

    /**
     * Приведение строки или числа к типу параметра.
     */
    public static Object convert( Object value, Class<?> type )
    {
        if( value == null )
        {
            // For null, primitive int and long give 0 and primitive boolean gives FALSE, so the
            // result can be unboxed. Any other type, wrappers included, gets null.
            if( type == int.class || type == long.class )
            {
                return 0;
            }
            return type == boolean.class ? Boolean.FALSE : null;
        }
        String string = String.valueOf( value ).trim();
        if( type == int.class || type == Integer.class )
        {
            // Numbers are narrowed with intValue, so 3.9 becomes 3. Text must be an integer, or
            // Integer.valueOf throws NumberFormatException.
            return value instanceof Number ? ((Number)value).intValue() : Integer.valueOf( string );
        }
        if( type == long.class || type == Long.class )
        {
            return value instanceof Number ? ((Number)value).longValue() : Long.valueOf( string );
        }
        if( type == boolean.class || type == Boolean.class )
        {
            // Only "1" or "true" in any case give true. Any other text, including "yes", gives
            // false.
            return "1".equals( string ) || "true".equalsIgnoreCase( string );
        }
        if( type == BigDecimal.class )
        {
            return new BigDecimal( string );
        }
        if( type == String.class )
        {
            return string;
        }
        // Types not listed get the value back unchanged.
        return value;
    }

    /**
     * Проверка версии Java: нужна 17 или новее.
     */
    public static void checkJava()
        throws BGException
    {
        // feature() is the major release number.
        if( Runtime.version().feature() < 17 )
        {
            throw new BGException( "Нужна Java 17 или новее, запущена " + System.getProperty( "java.version" ) );
        }
    }

    public static String memoryStatus()
    {
        Runtime runtime = Runtime.getRuntime();
        long mb = 1024 * 1024;
        // Used memory is the total heap minus the free heap. Each figure is truncated to whole
        // megabytes by integer division.
        return "Memory: used " + (runtime.totalMemory() - runtime.freeMemory()) / mb + " Mb, free " + runtime.freeMemory() / mb
            + " Mb, total " + runtime.totalMemory() / mb + " Mb, max " + runtime.maxMemory() / mb + " Mb";
    }

    public static String getSystemVariables()
    {
        StringBuilder result = new StringBuilder();
        // Copying into a TreeMap sorts the variables by name, so the output order is stable.
        for( Map.Entry<String, String> e : new java.util.TreeMap<>( System.getenv() ).entrySet() )
        {
            result.append( e.getKey() ).append( "=" ).append( e.getValue() ).append( "\n" );
        }
        return result.toString();
    }

    public static String getJavaProperties()
    {
        StringBuilder result = new StringBuilder();
        for( String key : new java.util.TreeSet<>( System.getProperties().stringPropertyNames() ) )
        {
            result.append( key ).append( "=" ).append( System.getProperty( key ) ).append( "\n" );
        }
        return result.toString();
    }

    /**
     * MD5 строки в указанной кодировке, шестнадцатеричными цифрами.
     */
    public static String getDigest( String value, String charset )
    {
        try
        {
            // An unknown charset name throws, and the exception is rethrown as
            // IllegalArgumentException.
            byte[] digest = java.security.MessageDigest.getInstance( "MD5" ).digest( value.getBytes( charset ) );
            StringBuilder result = new StringBuilder();
            for( byte b : digest )
            {
                // %02x prints each byte as two lowercase hex digits, negative bytes as their
                // unsigned value, so the 16-byte digest always gives 32 characters.
                result.append( String.format( "%02x", b ) );
            }
            return result.toString();
        }
        catch( Exception e )
        {
            throw new IllegalArgumentException( e );
        }
    }

    /**
     * Прочитать поток до конца.
     */
    public static byte[] readByBlock( InputStream is )
        throws IOException
    {
        // Reads into memory until end of stream. The stream is not closed.
        return is.readAllBytes();
    }
    /**
     * Copies the stream to the end; neither stream is closed.
     */
    public static void flush( InputStream is, java.io.OutputStream os )
        throws IOException
    {
        is.transferTo( os );
    }

    /**
     * "1, 2,x,3" gives [1, 2, 3]: blank and non-numeric entries are skipped. Null gives an empty
     * list.
     */
    public static List<Integer> toIntegerList( String value )
    {
        List<Integer> result = new ArrayList<>();
        for( String item : toList( value ) )
        {
            try
            {
                result.add( Integer.valueOf( item.trim() ) );
            }
            catch( NumberFormatException e )
            {
                // skipped
            }
        }
        return result;
    }

    /**
     * Текст ответа сервера: содержимое элемента data.
     */
    public static String getMessage( org.w3c.dom.Document doc )
    {
        org.w3c.dom.Element data = doc.getDocumentElement();
        // getTextContent joins the text of every descendant, so markup in nested elements is lost.
        // A document without a root element gives null.
        return data == null ? null : data.getTextContent().trim();
    }

    /**
     * null - пустая строка.
     */
    public static String maskNull( String value )
    {
        return value != null ? value : "";
    }

    /**
     * Пустая или из пробелов строка (и null) - значение по умолчанию.
     */
    public static String maskBlank( String value, String defaultValue )
    {
        return isBlankString( value ) ? defaultValue : value;
    }

    /**
     * true - "1", false - "0".
     */
    public static String booleanToStringInt( boolean value )
    {
        return value ? "1" : "0";
    }

    public static Set<Integer> toIntegerSet( String value )
    {
        // LinkedHashSet drops repeats but keeps first-seen order: "3,1,3" gives [3, 1].
        return new LinkedHashSet<>( toIntegerList( value ) );
    }

    /**
     * null - ноль.
     */
    public static BigDecimal maskNull( BigDecimal value )
    {
        return value != null ? value : BigDecimal.ZERO;
    }

    /**
     * "true"/"1" - true, "false"/"0" - false, иначе null.
     */
    public static Boolean parseBoolean( String value )
    {
        // No trimming is done, so " 1" gives null. A null value matches nothing and also gives
        // null.
        if( "true".equalsIgnoreCase( value ) || "1".equals( value ) )
        {
            return Boolean.TRUE;
        }
        if( "false".equalsIgnoreCase( value ) || "0".equals( value ) )
        {
            return Boolean.FALSE;
        }
        return null;
    }


    /**
     * Целое с разделителями тысяч: 12345 - "12 345".
     */
    public static String formatInteger( int value )
    {
        // Locale.ROOT makes the grouping separator a comma, which is then replaced with a space.
        // For example, -1234567 gives "-1 234 567".
        return String.format( java.util.Locale.ROOT, "%,d", value ).replace( ',', ' ' );
    }

    public static int parseInteger( String value, int defaultValue )
    {
        return parseInt( value, defaultValue );
    }


    public static String toString( Object[] values, String delim )
    {
        // A null array gives an empty string. Otherwise elements are joined as in the collection
        // version.
        return values == null ? "" : toString( Arrays.asList( values ), delim );
    }

    /**
     * Значения битовой маски (бит 0 - значение offset) списком с диапазонами: "1-3,7"; 0 - "*".
     */
    public static String unpackValues( long mask, int offset )
    {
        if( mask == 0 )
        {
            return "*";
        }
        StringBuilder result = new StringBuilder();
        // Each run of consecutive set bits is written once. Mask 0b1000111 with offset 1 has bits
        // 0-2 and 6 set, giving "1-3,7".
        for( int bit = 0; bit < 64; bit++ )
        {
            if( (mask & (1L << bit)) != 0 )
            {
                int end = bit;
                // end stops at 63 because in Java a shift by 64 wraps around to bit 0.
                while( end < 63 && (mask & (1L << (end + 1))) != 0 )
                {
                    end++;
                }
                result.append( result.length() > 0 ? "," : "" ).append( bit + offset );
                if( end > bit )
                {
                    result.append( "-" ).append( end + offset );
                }
                // Jumping to the end of the run makes the loop continue after it.
                bit = end;
            }
        }
        return result.toString();
    }

    /**
     * Обратное unpackValues: "1-3,7" - маска, "*" или пусто - 0.
     */
    public static long packValues( String values, int offset )
    {
        long result = 0;
        for( String item : toList( values, "," ) )
        {
            // A "*" anywhere returns 0 at once, discarding bits set by earlier items.
            if( "*".equals( item.trim() ) )
            {
                return 0;
            }
            String[] range = item.trim().split( "-" );
            // Unparsable numbers become -1 before the offset is subtracted. With "1-3,7" and
            // offset 1, the items set bits 0-2 and bit 6.
            int from = parseInt( range[0].trim(), -1 ) - offset;
            int to = range.length > 1 ? parseInt( range[1].trim(), -1 ) - offset : from;
            // Negative positions are clamped to bit 0, and positions of 64 or more are dropped. A
            // reversed range such as "5-2" sets nothing.
            for( int bit = Math.max( from, 0 ); bit <= to && bit < 64; bit++ )
            {
                result |= 1L << bit;
            }
        }
        return result;
    }

    /**
     * Сумма с двумя знаками после точки; null - "0.00".
     */
    public static String formatCost( BigDecimal value )
    {
        // Uses HALF_UP rounding and toPlainString: 2.345 gives "2.35", and 1E+3 gives "1000.00".
        return maskNull( value ).setScale( 2, java.math.RoundingMode.HALF_UP ).toPlainString();
    }

    /**
     * Целые числа из строки через запятую (нечисловые элементы пропускаются).
     */
    public static int[] toIntArray( String value )
    {
        // Inherits toIntegerList's skipping of non-numeric entries, and also accepts ";" or a
        // space as a separator.
        return toIntegerList( value ).stream().mapToInt( Integer::intValue ).toArray();
    }

    /**
     * null - пустой список.
     */
    public static <T> List<T> maskNull( List<T> value )
    {
        // The empty list is a new mutable ArrayList, not shared between calls.
        return value != null ? value : new ArrayList<>();
    }

    /**
     * Как parseBoolean(value), но вместо null - defaultValue.
     */
    public static boolean parseBoolean( String value, boolean defaultValue )
    {
        Boolean result = parseBoolean( value );
        return result != null ? result : defaultValue;
    }


    /**
     * Пары из строки "a:b;c:d" (delim - разделитель пар, pairDelim - внутри пары); пара без pairDelim пропускается.
     */
    public static List<String[]> stringToPairs( String value, String delim, String pairDelim )
    {
        List<String[]> result = new ArrayList<>();
        // delim is a set of separator characters, as in toList, not a whole string.
        for( String item : toList( value, delim ) )
        {
            int index = item.indexOf( pairDelim );
            // index > 0 also skips items that start with pairDelim, so an empty key is never
            // produced. Only the first pairDelim splits an item: "a:b:c" gives "a" and "b:c".
            if( index > 0 )
            {
                result.add( new String[] { item.substring( 0, index ).trim(), item.substring( index + pairDelim.length() ).trim() } );
            }
        }
        return result;
    }

    public static float parseFloat( String value, float defaultValue )
    {
        try
        {
            // A decimal comma is accepted: "1,5" gives 1.5.
            return value != null ? Float.parseFloat( value.trim().replace( ',', '.' ) ) : defaultValue;
        }
        catch( NumberFormatException e )
        {
            return defaultValue;
        }
    }


    /**
     * Адрес почты со скрытой частью имени: первая и последняя буквы имени видны, остальные - "*".
     */
    public static String maskEmail( String email )
    {
        if( email == null )
        {
            return null;
        }
        int at = email.indexOf( '@' );
        if( at <= 0 )
        {
            return email;
        }
        StringBuilder result = new StringBuilder( email );
        // Positions 1 to at-2 are masked, so "abcd@x" becomes "a**d@x". With two or fewer
        // characters before "@" nothing changes.
        for( int i = 1; i < at - 1; i++ )
        {
            result.setCharAt( i, '*' );
        }
        return result.toString();
    }

    /**
     * Номер со скрытыми цифрами: видны первые start и последние end цифр, остальные цифры - "*".
     */
    public static String maskPhoneNumber( String phone, int start, int end )
    {
        if( phone == null )
        {
            return null;
        }
        // Only digits are counted, so separators keep their places: "123-4567" with start 1 and
        // end 2 has 7 digits and becomes "1**-**67".
        int digits = (int)phone.chars().filter( Character::isDigit ).count();
        StringBuilder result = new StringBuilder();
        int index = 0;
        for( char c : phone.toCharArray() )
        {
            if( Character.isDigit( c ) )
            {
                // When start plus end covers every digit, nothing is masked.
                result.append( index < start || index >= digits - end ? c : '*' );
                index++;
            }
            else
            {
                result.append( c );
            }
        }
        return result.toString();
    }

    /**
     * Период из дат dd.MM.yyyy; пустая или неверная дата - граница периода defaultPeriod.
     */
    public static Period parsePeriod( String dateFrom, String dateTo, Period defaultPeriod )
    {
        Date from = TimeUtils.parseDate( dateFrom, "dd.MM.yyyy" );
        Date to = TimeUtils.parseDate( dateTo, "dd.MM.yyyy" );
        // defaultPeriod is read only for a bound that failed to parse, so it may be null when both
        // dates are valid.
        return new Period( from != null ? from : defaultPeriod.getDateFrom(), to != null ? to : defaultPeriod.getDateTo() );
    }

    /**
     * Маска из номеров битов через запятую: "1,3" - биты 1 и 3.
     */
    public static long enumToMask( String values )
    {
        long mask = 0;
        for( String value : toList( values ) )
        {
            int bit = parseInt( value, -1 );
            // Negative, unparsable and 64-or-above numbers are ignored, and "1,3" gives mask 10.
            // Unlike packValues, there is no offset and no ranges.
            if( bit >= 0 && bit < 64 )
            {
                mask |= 1L << bit;
            }
        }
        return mask;
    }
}
