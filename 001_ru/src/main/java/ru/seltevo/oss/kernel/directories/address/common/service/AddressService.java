/*
 * Declares the web-service contract for the address directory. For each level, from country down
 * to house, it offers calls to read one record by id, search or list, save and delete, plus
 * post-index lookups and address formatting. Each @WebParam name fixes the element name of that
 * argument in service messages. Renaming one changes the wire contract even if the Java parameter
 * name stays the same. Every operation declares BGException, so callers must handle it on each
 * call.
 */
package ru.seltevo.oss.kernel.directories.address.common.service;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.KeyValue;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityType;

/**
 * Веб-сервис справочников адресов: страны, города, районы, улицы, кварталы и дома.
 */
@WebService
public interface AddressService
{
    Country countryGet( @WebParam( name = "id" ) int id )
        throws BGException;

    /**
     * Country search names its text argument searchTitle, while the city, area, street and quarter
     * searches call it title. The two names differ on the wire.
     */
    SearchResult<Country> searchCountryList( @WebParam( name = "searchTitle" ) String searchTitle, @WebParam( name = "searchMode" ) String searchMode, @WebParam( name = "page" ) Page page )
        throws BGException;

    /**
     * Saves a country and returns an int. Every update method below follows the same shape: it
     * takes the bean and returns an int.
     */
    int countryUpdate( @WebParam( name = "item" ) Country item )
        throws BGException;

    void countryDelete( @WebParam( name = "id" ) int id )
        throws BGException;

    City cityGet( @WebParam( name = "id" ) int id )
        throws BGException;

    /**
     * The search methods take a parent id, text, a search mode and a Page, and wrap their rows in
     * a SearchResult.
     */
    SearchResult<City> searchCityList( @WebParam( name = "parentId" ) int parentId, @WebParam( name = "title" ) String title, @WebParam( name = "searchMode" ) String searchMode, @WebParam( name = "page" ) Page page )
        throws BGException;

    int cityUpdate( @WebParam( name = "item" ) City item )
        throws BGException;

    void cityDelete( @WebParam( name = "id" ) int id )
        throws BGException;

    /**
     * The plain list methods take only the parent id and return a bare List, with no paging and no
     * search text.
     */
    List<City> cityList( @WebParam( name = "countryId" ) int countryId )
        throws BGException;

    Area areaGet( @WebParam( name = "id" ) int id )
        throws BGException;

    SearchResult<Area> searchAreaList( @WebParam( name = "parentId" ) int parentId, @WebParam( name = "title" ) String title, @WebParam( name = "searchMode" ) String searchMode, @WebParam( name = "page" ) Page page )
        throws BGException;

    int areaUpdate( @WebParam( name = "item" ) Area item )
        throws BGException;

    void areaDelete( @WebParam( name = "id" ) int id )
        throws BGException;

    List<Area> areaList( @WebParam( name = "cityId" ) int cityId )
        throws BGException;

    Street streetGet( @WebParam( name = "id" ) int id )
        throws BGException;

    SearchResult<Street> searchStreetList( @WebParam( name = "parentId" ) int parentId, @WebParam( name = "title" ) String title, @WebParam( name = "searchMode" ) String searchMode, @WebParam( name = "page" ) Page page )
        throws BGException;

    /**
     * Unlike searchStreetList, this takes both a street name and a city name, and returns a bare
     * List even though it accepts a Page.
     */
    List<Street> streetSearch( @WebParam( name = "parentId" ) int parentId, @WebParam( name = "streetName" ) String streetName, @WebParam( name = "cityName" ) String cityName, @WebParam( name = "page" ) Page page )
        throws BGException;

    int streetUpdate( @WebParam( name = "item" ) Street item )
        throws BGException;

    void streetDelete( @WebParam( name = "id" ) int id )
        throws BGException;

    List<Street> streetList( @WebParam( name = "cityId" ) int cityId )
        throws BGException;

    Quarter quarterGet( @WebParam( name = "id" ) int id )
        throws BGException;

    SearchResult<Quarter> searchQuarterList( @WebParam( name = "parentId" ) int parentId, @WebParam( name = "title" ) String title, @WebParam( name = "searchMode" ) String searchMode, @WebParam( name = "page" ) Page page )
        throws BGException;

    int quarterUpdate( @WebParam( name = "item" ) Quarter item )
        throws BGException;

    void quarterDelete( @WebParam( name = "id" ) int id )
        throws BGException;

    List<Quarter> quarterList( @WebParam( name = "cityId" ) int cityId )
        throws BGException;

    /**
     * Has exactly the same parameter names and types as houseIndexGet, and both return a String.
     */
    String postIndexGet( @WebParam( name = "streetId" ) int streetId, @WebParam( name = "houseField" ) String houseField, @WebParam( name = "house" ) int house, @WebParam( name = "corp" ) String corp )
        throws BGException;

    House houseGet( @WebParam( name = "id" ) int id )
        throws BGException;

    /**
     * The only multi-house query. It filters by city, area, street, quarter, number and fraction
     * at once and is paged by Page, yet returns a bare List.
     */
    List<House> houseList( @WebParam( name = "cityId" ) int cityId, @WebParam( name = "areaId" ) int areaId, @WebParam( name = "streetId" ) int streetId, @WebParam( name = "quarterId" ) int quarterId, @WebParam( name = "house" ) int house, @WebParam( name = "frac" ) String frac, @WebParam( name = "page" ) Page page )
        throws BGException;

    int houseUpdate( @WebParam( name = "item" ) House item )
        throws BGException;

    void houseDelete( @WebParam( name = "id" ) int id )
        throws BGException;

    /**
     * Returns key/value string pairs for an entity address, given the entity type, rather than a
     * single formatted string.
     */
    List<KeyValue<String, String>> addressFormat( @WebParam( name = "address" ) EntityAttrAddress address, @WebParam( name = "entityType" ) EntityType entityType )
        throws BGException;

    String houseIndexGet( @WebParam( name = "streetId" ) int streetId, @WebParam( name = "houseField" ) String houseField, @WebParam( name = "house" ) int house, @WebParam( name = "corp" ) String corp )
        throws BGException;
}
