package ru.seltevo.oss.kernel.directories.address.common.service;

import java.util.List;

import jakarta.jws.WebParam;
import jakarta.jws.WebService;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;

/**
 * Веб-сервис справочников адресов (методы, которые вызывает клиент).
 */
@WebService
public interface AddressService
{
    SearchResult<Country> searchCountryList( @WebParam(name = "searchTitle") String searchTitle,
                                             @WebParam(name = "searchMode") String searchMode,
                                             @WebParam(name = "page") Page page )
        throws BGException;

    SearchResult<City> searchCityList( @WebParam(name = "parentId") int parentId, @WebParam(name = "title") String title,
                                       @WebParam(name = "searchMode") String searchMode, @WebParam(name = "page") Page page )
        throws BGException;

    List<City> cityList( @WebParam(name = "countryId") int countryId )
        throws BGException;

    SearchResult<Area> searchAreaList( @WebParam(name = "parentId") int parentId, @WebParam(name = "title") String title,
                                       @WebParam(name = "searchMode") String searchMode, @WebParam(name = "page") Page page )
        throws BGException;

    SearchResult<Street> searchStreetList( @WebParam(name = "parentId") int parentId, @WebParam(name = "title") String title,
                                           @WebParam(name = "searchMode") String searchMode, @WebParam(name = "page") Page page )
        throws BGException;

    SearchResult<Quarter> searchQuarterList( @WebParam(name = "parentId") int parentId, @WebParam(name = "title") String title,
                                             @WebParam(name = "searchMode") String searchMode, @WebParam(name = "page") Page page )
        throws BGException;
}
