package ru.seltevo.bgbilling.kernel.base.server.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * ConfigService and RangeMapService over SOAP through the web-service servlet, as the client calls them.
 */
public class ConfigServicesTest
{
    static final String CONFIG = "/ws/0/ru.seltevo.bgbilling.kernel.config.common.service.ConfigService";
    static final String CONFIG_NS = "http://service.common.config.kernel.bgbilling.seltevo.ru/";
    static final String RANGE = "/ws/0/ru.seltevo.bgbilling.kernel.base.phone.common.service.RangeMapService";
    static final String RANGE_NS = "http://service.common.phone.base.kernel.bgbilling.seltevo.ru/";
    static final int MODULE = 7707;

    static HttpClient client;

    @BeforeAll
    static void start()
        throws Exception
    {
        ServletsTest.start();
        client = ServletsTest.client();
        ServletsTest.login( client );
    }

    @AfterAll
    static void stop()
        throws Exception
    {
        ServletsTest.stop();
    }

    @Test
    void moduleConfigs()
        throws Exception
    {
        call( CONFIG, CONFIG_NS, "<ns:moduleConfigUpdate><moduleId>" + MODULE + "</moduleId><config><title>Первая</title><config>a=1</config></config></ns:moduleConfigUpdate>" );
        call( CONFIG, CONFIG_NS, "<ns:moduleConfigUpdate><moduleId>" + MODULE + "</moduleId><config><title>Вторая</title><config>a=2</config></config></ns:moduleConfigUpdate>" );
        List<String> ids = ServletsTest.titles( "SELECT title, id FROM module_config WHERE module_id=" + MODULE + " ORDER BY id" );
        assertEquals( 2, ids.size() );

        call( CONFIG, CONFIG_NS, "<ns:activeModuleConfigSet><moduleId>" + MODULE + "</moduleId><id>" + ids.get( 1 ) + "</id></ns:activeModuleConfigSet>" );
        String list = call( CONFIG, CONFIG_NS, "<ns:getModuleConfigList><moduleId>" + MODULE + "</moduleId></ns:getModuleConfigList>" );
        assertTrue( list.contains( "<id>" + ids.get( 1 ) + "</id><title>Вторая</title><active>true</active>" ), list );
        assertTrue( list.contains( "<id>" + ids.get( 0 ) + "</id><title>Первая</title><active>false</active>" ), list );

        String config = call( CONFIG, CONFIG_NS, "<ns:moduleConfigGet><id>" + ids.get( 0 ) + "</id></ns:moduleConfigGet>" );
        assertTrue( config.contains( "<config>a=1</config>" ) && config.contains( "<userName>Администратор</userName>" ), config );

        for( String id : ids )
        {
            call( CONFIG, CONFIG_NS, "<ns:moduleConfigDelete><moduleId>" + MODULE + "</moduleId><id>" + id + "</id></ns:moduleConfigDelete>" );
        }
        assertEquals( 0, ServletsTest.titles( "SELECT title, id FROM module_config WHERE module_id=" + MODULE ).size() );
    }

    @Test
    void rangeMaps()
        throws Exception
    {
        call( RANGE, RANGE_NS, "<ns:rangeMapUpdate><rangeMap><id>-1</id><title>Тест диапазонов</title></rangeMap></ns:rangeMapUpdate>" );
        String mapId = ServletsTest.titles( "SELECT title, id FROM range_map WHERE title='Тест диапазонов'" ).get( 0 );
        assertTrue( call( RANGE, RANGE_NS, "<ns:rangeMapList><orderBy>id</orderBy></ns:rangeMapList>" ).contains( "<id>" + mapId + "</id><title>Тест диапазонов</title>" ) );

        String item = call( RANGE, RANGE_NS, "<ns:rangeMapItemUpdate><mapId>" + mapId + "</mapId><item><id>0</id><rangeFrom>7495000</rangeFrom>"
            + "<rangeTo>7495999</rangeTo><title>Москва</title></item></ns:rangeMapItemUpdate>" );
        Matcher id = Pattern.compile( "<return>(\\d+)</return>" ).matcher( item );
        assertTrue( id.find(), item );

        call( RANGE, RANGE_NS, "<ns:rangeMapImport><mapId>" + mapId + "</mapId><update>true</update><prefix>7</prefix>"
            + "<data>495000-495999;Москва центр\n812;Петербург;01.02.2026</data></ns:rangeMapImport>" );
        String export = call( RANGE, RANGE_NS, "<ns:rangeMapExport><mapId>" + mapId + "</mapId></ns:rangeMapExport>" );
        Matcher data = Pattern.compile( "<data>([^<]*)</data>" ).matcher( export );
        assertTrue( data.find(), export );
        assertEquals( "7495000-7495999;Москва центр;;\n7812;Петербург;01.02.2026;\n", new String( Base64.getMimeDecoder().decode( data.group( 1 ) ), StandardCharsets.UTF_8 ) );
        assertEquals( List.of( "Москва центр", "Петербург" ), ServletsTest.titles( "SELECT id, title FROM range_map_item WHERE map_id=" + mapId + " ORDER BY range_from" ) );
        assertTrue( ServletsTest.titles( "SELECT title, id FROM range_map_item WHERE map_id=" + mapId ).contains( id.group( 1 ) ) );

        call( RANGE, RANGE_NS, "<ns:rangeMapItemDelete><mapId>" + mapId + "</mapId><itemId>" + id.group( 1 ) + "</itemId></ns:rangeMapItemDelete>" );
        String items = call( RANGE, RANGE_NS, "<ns:rangeMapItemList><mapId>" + mapId + "</mapId></ns:rangeMapItemList>" );
        assertEquals( 2, items.split( "<return>" ).length, items );

        call( RANGE, RANGE_NS, "<ns:rangeMapDelete><id>" + mapId + "</id></ns:rangeMapDelete>" );
        assertEquals( 0, ServletsTest.titles( "SELECT id, title FROM range_map_item WHERE map_id=" + mapId ).size() );
        assertEquals( 0, ServletsTest.titles( "SELECT id, title FROM range_map WHERE id=" + mapId ).size() );
    }

    /**
     * A wrong line rejects the whole import: the map keeps its items.
     */
    @Test
    void importWithWrongLineChangesNothing()
        throws Exception
    {
        call( RANGE, RANGE_NS, "<ns:rangeMapUpdate><rangeMap><id>-1</id><title>Тест импорта</title></rangeMap></ns:rangeMapUpdate>" );
        String mapId = ServletsTest.titles( "SELECT title, id FROM range_map WHERE title='Тест импорта'" ).get( 0 );
        call( RANGE, RANGE_NS, "<ns:rangeMapImport><mapId>" + mapId + "</mapId><update>false</update><data>7495;Москва</data></ns:rangeMapImport>" );

        HttpResponse<String> reply = ServletsTest.post( client, RANGE, ServletsTest.soap( RANGE_NS, "<ns:rangeMapImport><mapId>" + mapId
            + "</mapId><update>false</update><data>7812;Петербург\n7999-7001;Ошибка</data></ns:rangeMapImport>" ), "text/xml; charset=UTF-8" );
        assertEquals( 500, reply.statusCode() );
        assertTrue( reply.body().contains( "<faultstring>Строка 2: неверный диапазон 7999-7001" ), reply.body() );
        assertEquals( List.of( "Москва" ), ServletsTest.titles( "SELECT id, title FROM range_map_item WHERE map_id=" + mapId ) );

        call( RANGE, RANGE_NS, "<ns:rangeMapDelete><id>" + mapId + "</id></ns:rangeMapDelete>" );
    }

    static String call( String path, String namespace, String body )
        throws Exception
    {
        HttpResponse<String> reply = ServletsTest.post( client, path, ServletsTest.soap( namespace, body ), "text/xml; charset=UTF-8" );
        assertEquals( 200, reply.statusCode(), reply.body() );
        return reply.body();
    }
}
