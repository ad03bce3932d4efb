/*
 * Tests address-directory jobs against a small address tree that start builds once. The admin
 * module's UpdateAddressDirectory action creates a country and a city, and
 * DirectoryService.addressImport adds three streets and a set of houses. Tests read and change
 * this data through the AddressService and DirectoryService ports, through XML actions sent by the
 * action helper, and through StreetEditorPanel. They check the results against rows read back with
 * TestServer.titles. Several assertions depend on the exact seeded data, so a test that changes it
 * restores it. stop deletes houses, streets, the city's config rows, cities and then the country.
 */
package ru.seltevo.bgbilling.client.directory.address;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import ru.seltevo.bgbilling.client.common.ClientContext;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.bean.Request;
import ru.seltevo.bgbilling.kernel.directory.api.common.service.DirectoryService;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;
import seltevo.billing.module.admin.TransferManager;
import seltevo.billing.server.TestServer;

/**
 * The address directory's jobs as the client runs them against the test server: XML actions of
 * module admin and the AddressService/DirectoryService ports.
 */
public class AddressDirectoryTest
{
    /**
     * Ports set once in start from a context made after login, and used by the tests.
     */
    private static AddressService addressService;
    private static DirectoryService directoryService;
    /**
     * Ids are read back by title with id() after each creation.
     */
    private static int countryId, cityId, streetId;

    @BeforeAll
    static void start()
        throws Exception
    {
        // Logs in once for the whole class; the ports below are created after it.
        TransferManager.login( TestServer.url().replace( "/bgbilling", "" ), "admin", "admin" );
        ClientContext context = new ClientContext( "admin", 0, 0, null );
        addressService = context.getPort( AddressService.class );
        directoryService = context.getPort( DirectoryService.class );

        // country, city and three streets through the editors' action, houses through the import
        action( "UpdateAddressDirectory", Map.of( "mode", "20", "title", "Адрестест" ) );
        // Each id is read back by its unique title right after the action that created the row.
        countryId = id( "SELECT id, title FROM address_country WHERE title='Адрестест'" );
        action( "UpdateAddressDirectory", Map.of( "mode", "5", "title", "Адресград", "countryId", "" + countryId ) );
        cityId = id( "SELECT id, title FROM address_city WHERE title='Адресград'" );
        // Import type 7 with a city id takes one street title per line; type 9 with a street id
        // takes one house per line.
        directoryService.addressImport( 7, cityId, "Тестовая\nТестомесов\nТисовая" );
        streetId = id( "SELECT id, title FROM address_street WHERE title='Тестовая'" );
        // "12а" appears twice but is stored once, so the street ends with four houses: 1, 2, 3 and
        // 12а, as later counts expect.
        directoryService.addressImport( 9, streetId, "1\n2\n12а\n12а\n3" );
    }

    @AfterAll
    static void stop()
        throws Exception
    {
        // Deletes in dependency order: houses joined through their street's city, then streets,
        // the city's config rows, every city of the country (including ones tests add), and
        // finally the country.
        TestServer.insert( "DELETE h FROM address_house h JOIN address_street s ON s.id=h.streetid WHERE s.cityid=" + cityId );
        TestServer.insert( "DELETE FROM address_street WHERE cityid=" + cityId );
        TestServer.insert( "DELETE FROM address_config WHERE table_id='address_city' AND record_id=" + cityId );
        TestServer.insert( "DELETE FROM address_city WHERE country_id=" + countryId );
        TestServer.insert( "DELETE FROM address_country WHERE id=" + countryId );
    }

    @Test
    void searchPageAndDrillDown()
        throws Exception
    {
        // Mode "end" finds "Адресград" by its ending "град".
        assertEquals( List.of( "Адресград" ), titles( addressService.searchCityList( countryId, "град", "end", new Page( 1, 25 ) ).getList() ) );

        // With page size 1, "Тест" in "start" mode matches two streets, Тестовая and Тестомесов.
        // The record count is therefore 2 and page 2 holds the second street, while Тисовая does
        // not match.
        SearchResult<Street> page1 = addressService.searchStreetList( cityId, "Тест", "start", new Page( 1, 1 ) );
        assertEquals( List.of( "Тестовая" ), titles( page1.getList() ) );
        assertEquals( 2, page1.getPage().getRecordCount() );
        assertEquals( List.of( "Тестомесов" ), titles( addressService.searchStreetList( cityId, "Тест", "start", new Page( 2, 1 ) ).getList() ) );
        // "equal" needs the whole title: "Тисовая" matches, while "Тисов" returns nothing.
        assertEquals( List.of( "Тисовая" ), titles( addressService.searchStreetList( cityId, "Тисовая", "equal", new Page( 1, 25 ) ).getList() ) );
        assertEquals( 0, addressService.searchStreetList( cityId, "Тисов", "equal", new Page( 1, 25 ) ).getList().size() );

        // With an empty searchHouse, pageIndex 2 and pageSize 3 over four houses, page 1 holds 1,
        // 2 and 3 and page 2 only 12а, while recordCount still reports all 4.
        Document doc = action( "SearchAddressDirectory", Map.of( "mode", "house", "submode", "0", "streetId", "" + streetId, "searchHouse", "",
                                                                 "pageIndex", "2", "pageSize", "3" ) );
        assertEquals( "4", XMLUtils.selectText( doc, "/data/table/@recordCount" ) );
        List<Element> rows = XMLUtils.selectElements( doc, "/data/table/data/row" );
        assertEquals( List.of( "12а" ), rows.stream().map( row -> row.getAttribute( "house" ) ).toList() );
        // Each row carries its country, city and street titles, joined here to check all three at
        // once.
        assertEquals( "Адрестест/Адресград/Тестовая", rows.get( 0 ).getAttribute( "country_title" ) + "/" + rows.get( 0 ).getAttribute( "city_title" )
            + "/" + rows.get( 0 ).getAttribute( "item_title" ) );
    }

    @Test
    void importSplitsHouseAndSkipsRepeats()
        throws Exception
    {
        // Expected order is 1, 2, 3, 12а, so houses sort by number rather than as text; "12а" is
        // stored as number 12 with fraction "а".
        List<House> houses = addressService.houseList( 0, 0, streetId, 0, 0, null, null );
        assertEquals( List.of( "1", "2", "3", "12а" ), houses.stream().map( h -> h.getHouse() + h.getFrac() ).toList() );
        assertEquals( "а", houses.get( 3 ).getFrac() );
    }

    @Test
    void importAddsStreetKnownInAnotherCity()
        throws Exception
    {
        // Import type 5 with a country id creates a city; "Тисовая", already in the first city,
        // must still be added as a street of the second.
        directoryService.addressImport( 5, countryId, "Второгорск" );
        int city2 = id( "SELECT id, title FROM address_city WHERE title='Второгорск' AND country_id=" + countryId );
        directoryService.addressImport( 7, city2, "Тисовая" );
        List<String> streets = TestServer.titles( "SELECT id, title FROM address_street WHERE cityid=" + city2 );
        // The second city's streets are deleted before the assertion; stop removes the city itself
        // with the country's cities.
        TestServer.insert( "DELETE FROM address_street WHERE cityid=" + city2 );
        assertEquals( List.of( "Тисовая" ), streets );
    }

    @Test
    void deleteRefusedWhileUsed()
        throws Exception
    {
        // Тестовая has houses, so deleting it as type 7 is refused with this exact message; the
        // city, as type 5, is refused as well.
        BGException e = assertThrows( BGException.class, () -> directoryService.addressDirectoryDelete( streetId, 7, "new" ) );
        assertEquals( "Удаление не возможно, есть дома использующие этот параметр. Удалите сначала их.", e.getMessage() );
        assertThrows( BGException.class, () -> directoryService.addressDirectoryDelete( cityId, 5, "new" ) );

        // A street with no houses deletes without error, and its row is gone afterwards.
        directoryService.addressImport( 7, cityId, "Свободная" );
        int free = id( "SELECT id, title FROM address_street WHERE title='Свободная' AND cityid=" + cityId );
        directoryService.addressDirectoryDelete( free, 7, "new" );
        assertEquals( 0, TestServer.titles( "SELECT id, title FROM address_street WHERE id=" + free ).size() );
    }

    @Test
    void newAndEditThroughEditorPanels()
        throws Exception
    {
        // A new street needs the module and city set before stopEdit, which must return true; the
        // new id is then found by title within the city.
        StreetEditorPanel created = new StreetEditorPanel();
        created.setModule( "admin" );
        created.setCityId( cityId );
        created.title.setText( "Редакторская" );
        assertTrue( created.stopEdit() );
        int id = id( "SELECT id, title FROM address_street WHERE title='Редакторская' AND cityid=" + cityId );

        // Editing sets the id before setData, which loads the saved title into the field; stopEdit
        // with a new title updates the same row, checked by id.
        StreetEditorPanel edited = new StreetEditorPanel();
        edited.setModule( "admin" );
        edited.setId( String.valueOf( id ) );
        edited.setCityId( cityId );
        edited.setData();
        assertEquals( "Редакторская", edited.title.getText() );
        edited.title.setText( "Переименованная" );
        assertTrue( edited.stopEdit() );
        // titles returns the second column, so cityid is selected first and title second.
        assertEquals( List.of( "Переименованная" ), TestServer.titles( "SELECT cityid, title FROM address_street WHERE id=" + id ) );
    }

    @Test
    void extraParamSavedWithoutFlag()
        throws Exception
    {
        // Stores "v1" under key "ep" for the test city (mode 5, addressType "city") with no flag
        // in the request, and one such row must exist.
        action( "UpdateAddressExtraParams", Map.of( "key", "ep", "mode", "5", "recordId", "" + cityId, "addressType", "city", "value", "v1" ) );
        assertEquals( List.of( "v1" ), config( "ep" ) );
    }

    @Test
    void configValueWithEqualsSignOrEmpty()
        throws Exception
    {
        // Config is key=value lines split on CRLF; only the first "=" separates, so "cf=a=b"
        // stores "a=b", and "cn=" stores an empty value rather than dropping the key.
        action( "UpdateAddressDirectory", Map.of( "id", "" + cityId, "mode", "5", "title", "Адресград", "countryId", "" + countryId, "config", "cf=a=b\r\ncn=" ) );
        assertEquals( List.of( "a=b" ), config( "cf" ) );
        assertEquals( List.of( "" ), config( "cn" ) );
    }

    /**
     * A house whose number changes keeps its row (it was inserted again with the same id).
     */
    @Test
    void houseNumberChanged()
        throws Exception
    {
        // The first house from this filtered list is renumbered to 33б, and houseUpdate must
        // return its existing id.
        House house = addressService.houseList( 0, 0, streetId, 0, 3, null, null ).get( 0 );
        house.setHouse( 33 );
        house.setFrac( "б" );
        assertEquals( house.getId(), addressService.houseUpdate( house ) );
        assertEquals( "33б", addressService.houseGet( house.getId() ).getHouse() + addressService.houseGet( house.getId() ).getFrac() );
        // The number is set back to 3 with an empty fraction so other tests still see houses 1, 2,
        // 3 and 12а.
        house.setHouse( 3 );
        house.setFrac( "" );
        addressService.houseUpdate( house );
    }

    /**
     * A house made as the address dialog's "+" makes it: street, number and fraction only.
     */
    @Test
    void houseOfStreetNumberAndFraction()
        throws Exception
    {
        int street = id( "SELECT id, title FROM address_street WHERE title='Тисовая' AND cityid=" + cityId );
        // The builder sets only street, number and fraction; the saved house is read back, and its
        // post index must be an empty string rather than null.
        House house = addressService.houseGet( addressService.houseUpdate( House.builder().setStreetId( street ).setHouse( 5 ).setFrac( "б" ).build() ) );
        assertEquals( "5б, индекс ''", house.getHouse() + house.getFrac() + ", индекс '" + house.getPostIndex() + "'" );
    }

    /**
     * Street and house pickers of the address filter and the house search dialog.
     */
    @Test
    void streetAndHouseLookups()
        throws Exception
    {
        // Street fragment "Тестов" and city fragment "Адресгр" must match only Тестовая in
        // Адресград, and each result carries its city.
        List<Street> streets = addressService.streetSearch( 0, "Тестов", "Адресгр", new Page( 1, 20 ) );
        assertEquals( List.of( "Тестовая Адресград" ), streets.stream().map( s -> s.getTitle() + " " + s.getCity().getTitle() ).toList() );

        // GetAddressStreet returns the street title in f1 and the city title in f2.
        Document doc = action( "GetAddressStreet", Map.of( "stname", "Тестом", "city_title", "Адресград", "pageIndex", "1", "pageSize", "25" ) );
        assertEquals( "Тестомесов/Адресград", XMLUtils.selectText( doc, "data/table/data/row/@f1" ) + "/" + XMLUtils.selectText( doc, "data/table/data/row/@f2" ) );
        // City and street words in lowercase, in one string, must still find Тестовая; its id is
        // compared as text.
        doc = action( "GetStreetsBySubstring", Map.of( "streetSubstring", "адресград тестовая" ) );
        assertEquals( "" + streetId, XMLUtils.selectText( doc, "data/streetList/street/@streetId" ) );

        // FilterHouse must list the street's four houses; the id of 12а, found by its house
        // attribute, feeds GetHouseInfo.
        doc = action( "FilterHouse", Map.of( "street", "" + streetId ) );
        assertEquals( 4, XMLUtils.selectElements( doc, "data/list/item" ).size() );
        String houseId = XMLUtils.selectText( doc, "data/list/item[@house='12а']/@id" );

        doc = action( "GetHouseInfo", Map.of( "houseid", houseId ) );
        // f2, f5 and f6 are expected to hold city, street and house.
        assertEquals( "Адресград, Тестовая, 12а", XMLUtils.selectText( doc, "data/table/data/row/@f2" ) + ", "
            + XMLUtils.selectText( doc, "data/table/data/row/@f5" ) + ", " + XMLUtils.selectText( doc, "data/table/data/row/@f6" ) );
    }

    /**
     * Builds an admin-module Request from the map and sends it through TransferManager, failing
     * with the data element's text unless the status is "ok".
     */
    private static Document action( String action, Map<String, String> attributes )
    {
        Request request = new Request();
        request.setModule( "admin" );
        request.setAction( action );
        attributes.forEach( request::setAttribute );
        Document doc = TransferManager.getDocument( request );
        assertEquals( "ok", XMLUtils.selectText( doc, "/data/@status" ), XMLUtils.selectText( doc, "/data" ) );
        return doc;
    }

    /**
     * Values of one key for the test city from address_config; titles returns the second column,
     * the value.
     */
    private static List<String> config( String key )
        throws Exception
    {
        return TestServer.titles( "SELECT record_id, value FROM address_config WHERE table_id='address_city' AND record_id=" + cityId + " AND `key`='" + key + "'" );
    }

    /**
     * Swaps the first two selected columns so that titles, which returns the second column, yields
     * the id; exactly one row must match, and the query is shown on failure.
     */
    private static int id( String query )
        throws Exception
    {
        List<String> ids = TestServer.titles( query.replaceFirst( "SELECT id, title", "SELECT title, id" ) );
        assertEquals( 1, ids.size(), query );
        return Integer.parseInt( ids.get( 0 ) );
    }

    /**
     * Maps beans to their titles, unlike TestServer.titles, which runs SQL.
     */
    private static List<String> titles( List<? extends ru.seltevo.common.model.IdTitle> list )
    {
        return list.stream().map( item -> item.getTitle() ).toList();
    }
}
