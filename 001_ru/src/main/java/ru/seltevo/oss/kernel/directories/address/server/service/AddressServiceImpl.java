/*
 * Serves a web service over the address directories: countries, cities, areas, streets, quarters
 * and houses. Reads, updates and deletes for the first five go through the Directory objects taken
 * from the context in init; houses, filtered lists and postal-index lookups go through DAOs. Each
 * search method picks one of three paths: the full directory list, a shared DAO's filtered list,
 * or a short-lived DAO that fills a paged result using a LIKE-style mask from getMask. Two index
 * lookups try the street's own index first, then stored house ranges (postIndexGet only), then a
 * single GetIndexPoint plugin. init must have run before any call, because every directory and DAO
 * field stays null until then.
 */
package ru.seltevo.oss.kernel.directories.address.server.service;

import jakarta.annotation.PostConstruct;
import jakarta.jws.WebService;
import jakarta.xml.bind.annotation.XmlSeeAlso;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.container.service.server.AbstractService;
import ru.seltevo.bgbilling.kernel.directory.api.common.bean.Directory;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.inpoint.GetIndexPoint;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.KeyValue;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;
import ru.seltevo.oss.kernel.directories.address.common.bean.City;
import ru.seltevo.oss.kernel.directories.address.common.bean.Country;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.directories.address.common.service.AddressService;
import ru.seltevo.oss.kernel.directories.address.server.bean.AddressUtils;
import ru.seltevo.oss.kernel.directories.address.server.bean.AreaDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.CityDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.CountryDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.HouseDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.ParameterDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.QuarterDao;
import ru.seltevo.oss.kernel.directories.address.server.bean.StreetDao;
import ru.seltevo.oss.kernel.entity.common.bean.EntityAttrAddress;
import ru.seltevo.oss.kernel.entity.common.bean.EntityType;

/**
 * web-сервис работы со справочниками адресов.
 *
 */
@WebService(endpointInterface = "ru.seltevo.oss.kernel.directories.address.common.service.AddressService")
@XmlSeeAlso({KeyValue.class})
public class AddressServiceImpl extends AbstractService implements AddressService {

    // Handed to the index plugin in both index lookups so that it logs through this service's
    // logger.
    private static final Logger logger = LogManager.getLogger();
    // Filled in init from the context. These serve get, update and delete, and the unfiltered and
    // in-memory-filtered lists.
    private Directory<Country> countryDirectory;
    private Directory<City> cityDirectory;
    private Directory<Area> areaDirectory;
    private Directory<Street> streetDirectory;
    private Directory<Quarter> quarterDirectory;

    // Created once in init and reused across calls for filtered, unpaged lists and for all house
    // operations. Search calls that have a mode or a page open their own DAO in try-with-resources
    // instead.
    private AreaDao areaDao;
    private CountryDao countryDao;
    private CityDao cityDao;
    private StreetDao streetDao;
    private QuarterDao quarterDao;
    private HouseDao houseDao;

    // Runs after the container has set up the service, so the context and getConnection are usable
    // here. Each DAO gets the result of its own getConnection call.
    @PostConstruct
    protected void init() throws BGException {
        this.countryDirectory = context.getDirectory(Country.class, 0);
        this.cityDirectory = context.getDirectory(City.class, 0);
        this.areaDirectory = context.getDirectory(Area.class, 0);
        this.streetDirectory = context.getDirectory(Street.class, 0);
        this.quarterDirectory = context.getDirectory(Quarter.class, 0);

        countryDao = new CountryDao(getConnection());
        areaDao = new AreaDao(getConnection());
        cityDao = new CityDao(getConnection());
        streetDao = new StreetDao(getConnection());
        quarterDao = new QuarterDao(getConnection());
        houseDao = new HouseDao(getConnection());
    }

    @Override
    public Country countryGet(int id) throws BGException {
        return countryDirectory.get(id);
    }

    @Override
    public SearchResult<Country> searchCountryList(String searchTitle, String searchMode, Page page) throws BGException {
        // With no mode and no page, a blank title returns the whole directory list and any other
        // title goes to countryDao.list. When a mode or a page is given, a fresh DAO fills the
        // result, with the title turned into a mask, for example "Ru" with "start" becomes "Ru%".
        SearchResult<Country> result = new SearchResult<>(null, page);
        if (searchMode == null && page == null) {
            if (Utils.isBlankString(searchTitle)) {
                result.setList(countryDirectory.list());
            } else {
                result.setList(countryDao.list(searchTitle));
            }
        } else {
            try (CountryDao dao = new CountryDao(getConnection())) {
                dao.searchCountryList(result, getMask(searchTitle, searchMode));
            }
        }

        return result;
    }

    @Override
    public int countryUpdate(Country item) throws BGException {
        countryDirectory.update(item);
        return item.getId();
    }

    @Override
    public void countryDelete(int id) throws BGException {
        countryDirectory.delete(id);

    }

    @Override
    public City cityGet(int id) throws BGException {
        return cityDirectory.get(id);
    }

    @Override
    public SearchResult<City> searchCityList(int parentId, String title, String searchMode, Page page) throws BGException {
        // Same three-way choice as the country search. On the unpaged path, a directory list is
        // used only when parentId is zero or negative and the title is blank; a set parent or a
        // set title goes to the DAO.
        SearchResult<City> result = new SearchResult<>(null, page);

        if (searchMode == null && page == null) {
            if (parentId <= 0 && Utils.isBlankString(title)) {
                result.setList(cityDirectory.list());
            } else {
                result.setList(cityDao.list(parentId, title));
            }
        } else {
            try (CityDao dao = new CityDao(getConnection())) {
                dao.searchCityList(result, parentId, getMask(title, searchMode));
            }
        }

        return result;
    }

    @Override
    public int cityUpdate(City item) throws BGException {
        cityDirectory.update(item);
        return item.getId();
    }

    @Override
    public void cityDelete(int id) throws BGException {
        cityDirectory.delete(id);
    }

    @Override
    public List<City> cityList(int countryId) throws BGException, BGException {
        // Filters in memory. A countryId of zero or less returns the directory list as given,
        // while a positive id returns a new unmodifiable list from Stream.toList.
        List<City> list = cityDirectory.list();
        return countryId > 0 ? list.stream().filter(a -> a.getCountryId() == countryId).toList() : list;
    }

    @Override
    public Area areaGet(int id) throws BGException {
        return areaDirectory.get(id);
    }

    @Override
    public SearchResult<Area> searchAreaList(int parentId, String title, String searchMode, Page page) throws BGException {
        SearchResult<Area> result = new SearchResult<>(null, page);
        if (searchMode == null && page == null) {
            if (parentId <= 0 && Utils.isBlankString(title)) {
                result.setList(areaDirectory.list());
            } else {
                result.setList(areaDao.list(parentId, title));
            }
        } else {
            try (AreaDao dao = new AreaDao(getConnection())) {
                dao.searchAreaList(result, parentId, getMask(title, searchMode));
            }
        }

        return result;
    }

    @Override
    public int areaUpdate(Area item) throws BGException {
        areaDirectory.update(item);
        return item.getId();
    }

    @Override
    public void areaDelete(int id) throws BGException {
        areaDirectory.delete(id);
    }

    @Override
    public List<Area> areaList(int cityId) throws BGException, BGMessageException {
        List<Area> list = areaDirectory.list();
        // Matches on the area's city id. It goes through getCity(), so each area is expected to
        // carry its city object.
        return cityId > 0 ? list.stream().filter(a -> a.getCity().getId() == cityId).toList() : list;
    }

    @Override
    public Street streetGet(int id) throws BGException {
        return streetDirectory.get(id);
    }

    @Override
    public SearchResult<Street> searchStreetList(int parentId, String title, String searchMode, Page page) throws BGException {
        // Same three-way choice as the city search: the directory, the shared streetDao, or a
        // fresh paged DAO with a mask.
        SearchResult<Street> result = new SearchResult<>(null, page);
        if (searchMode == null && page == null) {
            if (parentId <= 0 && Utils.isBlankString(title)) {
                result.setList(streetDirectory.list());
            } else {
                result.setList(streetDao.list(parentId, title));
            }
        } else {
            try (StreetDao dao = new StreetDao(getConnection())) {
                dao.searchStreetList(result, parentId, getMask(title, searchMode));
            }
        }

        return result;
    }

    @Override
    public List<Street> streetSearch(int parentId, String streetName, String cityName, Page page) throws BGException {
        // The directory list is returned only when every filter is empty and no page is asked for.
        // Any single filter or a page sends the query to streetDao.search.
        if (parentId <= 0 && Utils.isBlankString(streetName) && Utils.isBlankString(cityName) && page == null) {
            return streetDirectory.list();
        }

        return streetDao.search(parentId, streetName, cityName, page);
    }

    @Override
    public int streetUpdate(Street item) throws BGException {
        streetDirectory.update(item);
        return item.getId();
    }

    @Override
    public void streetDelete(int id) throws BGException {
        streetDirectory.delete(id);

    }

    @Override
    public List<Street> streetList(int cityId) throws BGException, BGMessageException {
        List<Street> list = streetDirectory.list();
        // In-memory filter by city. A cityId of zero or less returns the directory list unchanged.
        return cityId > 0 ? list.stream().filter(a -> a.getCity().getId() == cityId).toList() : list;
    }

    @Override
    public Quarter quarterGet(int id) throws BGException {
        return quarterDirectory.get(id);
    }

    @Override
    public SearchResult<Quarter> searchQuarterList(int parentId, String title, String searchMode, Page page) throws BGException {
        SearchResult<Quarter> result = new SearchResult<>(null, page);
        if (searchMode == null && page == null) {
            if (parentId <= 0 && Utils.isBlankString(title)) {
                result.setList(quarterDirectory.list());
            } else {
                result.setList(quarterDao.list(parentId, title));
            }
        } else {
            try (QuarterDao dao = new QuarterDao(getConnection())) {
                dao.searchQuarterList(result, parentId, getMask(title, searchMode));
            }
        }

        return result;
    }

    @Override
    public int quarterUpdate(Quarter item) throws BGException {
        quarterDirectory.update(item);
        return item.getId();
    }

    @Override
    public void quarterDelete(int id) throws BGException {
        quarterDirectory.delete(id);
    }

    @Override
    public List<Quarter> quarterList(int cityId) throws BGException, BGMessageException {
        List<Quarter> list = quarterDirectory.list();
        // In-memory filter by city, done the same way as the area and street lists.
        return cityId > 0 ? list.stream().filter(a -> a.getCity().getId() == cityId).toList() : list;
    }

    @Override
    public String postIndexGet(int streetId, String houseField, int house, String corp) throws BGException {
        // Only -1 is treated as "no street" and returns null. Other negative ids still go on to
        // the lookups.
        if (streetId == -1) {
            return null;
        }

        Connection con = getConnection();

        // An index stored on the street itself wins over all house-level rules and plugins.
        String index = streetDao.getPostIndex(streetId);
        if (!Utils.isEmptyString(index)) {
            return index;
        }

        // Applies only when no positive house number was passed. Leading digits of houseField
        // become the number, and the rest replaces corp. For example "12A" gives house 12 and corp
        // "A", while "A12" yields no digits, so house becomes -1 and the method returns null.
        if (houseField != null && house <= 0) {
            StringBuilder str = new StringBuilder();
            for (int i = 0; i < houseField.length(); i++) {
                char ch = houseField.charAt(i);
                if (!Character.isDigit(ch)) {
                    corp = houseField.substring(i);
                    break;
                } else {
                    str.append(ch);
                }
            }

            house = Utils.parseInt(str.toString(), -1);
        }

        // With no usable house number, neither the stored ranges nor the plugin are consulted.
        if (house < 1) {
            return null;
        }

        // The parameter holds ";"-separated entries of the form "index:tokens", and the index must
        // be exactly six digits. Each comma-separated token is "*" for any house, an exact number
        // with its corp such as "15A", or a range "N-M" or "N-". Entries and tokens are checked in
        // order and the first match returns its index. For example, with "100000:1-10,15A", house
        // 5 matches the range and house 15 with corp "A" matches the exact token.
        String boxIndexRange = new ParameterDao(con).getAddressParam("address_street", streetId, "boxIndexRange");
        if (!Utils.isEmptyString(boxIndexRange)) {
            for (String tokens : boxIndexRange.split(";")) {
                String[] indexData = tokens.split(":");
                if (indexData.length == 2 && indexData[0].matches("^\\d{6}$")) {
                    for (String houseToken : indexData[1].split(",")) {
                        if ("*".equals(houseToken) || houseToken.equals(String.valueOf(house).concat(corp != null ? corp : ""))) {
                            return indexData[0];
                        } else if (houseToken.matches("^\\d+\\-(\\d+)?$")) {
                            String[] range = houseToken.split("-");

                            int rangeStart = Utils.parseInt(range[0], -1);
                            // A range without an upper bound, such as "12-", splits into one
                            // element, so rangeStop stays -1 and only the lower bound is checked.
                            // A bound that parses to -1 is treated as open.
                            int rangeStop = range.length > 1 ? Utils.parseInt(range[1], -1) : -1;

                            if ((rangeStart == -1 || rangeStart > 0 && rangeStart <= house)
                                    && ((rangeStop == -1 || rangeStop > 0 && house <= rangeStop))) {
                                return indexData[0];
                            }
                        }
                    }
                }

            }
        }

        // Zero plugins means no fallback and the method returns null. Exactly one plugin is used,
        // and two or more are rejected with a message.
        Collection<GetIndexPoint> points = BGPluginManagerServer.getManager().getInvokeables(GetIndexPoint.class, true);

        if (points.size() > 1) {
            throw new BGMessageException("Более одного плагина подключено к интерфейсу выдачи индекса дома");
        }

        GetIndexPoint finder = null;

        if (points.size() == 1) {
            finder = points.iterator().next();
        }

        if (finder != null) {
            // An empty answer from the plugin is treated the same as no answer, so the method
            // returns null.
            index = finder.getIndex(getConnection(), logger, streetId, house, corp);
            if (!Utils.isEmptyString(index)) {
                return index;
            }
        }

        return null;
    }

    @Override
    public House houseGet(int id) throws BGException {
        return houseDao.get(id);
    }

    @Override
    public List<House> houseList(int cityId, int areaId, int streetId, int quarterId, int house, String frac, Page page) throws BGException {
        // All filters and the page are passed through unchanged. How zero values or a null frac
        // are read is left to HouseDao.
        return houseDao.list(cityId, areaId, streetId, quarterId, house, frac, page);
    }

    @Override
    public int houseUpdate(House item) throws BGException {
        houseDao.update(item);

        return item.getId();
    }

    @Override
    public void houseDelete(int id) throws BGException {
        houseDao.delete(id);
    }

    @Override
    public List<KeyValue<String, String>> addressFormat(EntityAttrAddress address, EntityType entityType) throws BGException {
        // Entry "0" is always first and uses the format key "0". The loop that follows adds one
        // entry per configured key it keeps.
        List<KeyValue<String, String>> result = new ArrayList<>();

        Setup setup = context.getSetup();
        AddressUtils utils = new AddressUtils(context);
        House house = houseGet(address.getHouseId());
        // Sets the format key on the caller's address object, and each kept key below overwrites
        // it. After the call the address holds the last key used.
        address.setFormatKey("0");
        //дефолтный формат, пришедший с клиента
        result.add(new KeyValue<>("0", utils.getAddress(setup, house, address)));

        // A ";"-separated, ordered list of format keys. When the setting is absent, only the
        // default entry is returned.
        String sortOrder = setup.get("addrs.format.list", null);
        if (sortOrder != null) {
            String[] keys = sortOrder.trim().split(";");

            String cp = "cp"+address.getEntitySpecAttrId();
            String op = "op"+address.getEntitySpecAttrId();
            for (String key : keys) {
                // A key starting with "cp" is kept only if it equals "cp" plus the attribute id
                // and the entity type is not OBJECT_PARAMETER. The "op" rule below works the same
                // way against CONTRACT_PARAMETER. Example: attribute 7, type CONTRACT_PARAMETER,
                // list "cp7;op7;x" keeps cp7 and x.
                if (key.startsWith("cp") && !(entityType != EntityType.OBJECT_PARAMETER && key.equals(cp))) {
                    continue;
                }

                if (key.startsWith("op") && !(entityType != EntityType.CONTRACT_PARAMETER && key.equals(op))) {
                    continue;
                }

                address.setFormatKey(key);

                // When the house lookup found nothing, entries after the default one get an empty
                // title instead of calling the formatter.
                String title = house != null ? utils.getAddress(setup, house, address) : "";
                result.add(new KeyValue<>(key, title));
            }
        }
        return result;
    }

    // Builds a SQL LIKE pattern. A null or empty title gives "". A null mode or "subs" gives
    // "%t%", "start" gives "t%", "end" gives "%t", and any other mode leaves the title as an exact
    // match.
    private String getMask(String searchTitle, String searchMode) {
        StringBuilder mask = new StringBuilder();
        if (searchTitle != null && !searchTitle.isEmpty()) {
            if(searchMode == null || "subs".equals(searchMode) || "end".equals(searchMode)){
                mask.append('%');
            }
            mask.append(searchTitle);
            if(searchMode == null || "subs".equals(searchMode) || "start".equals(searchMode)){
                mask.append('%');
            }
        }

        return mask.toString();
    }

    // Differs from postIndexGet: it returns "" rather than null, skips the stored house ranges,
    // and parses houseField only when a plugin exists. A positive house and a non-null corp passed
    // in take priority over the parsed values. For example, house 0, houseField "7B" and corp null
    // become house 7 and corp "B".
    @Override
    public String houseIndexGet(int streetId, String houseField, int house, String corp) throws BGException, BGMessageException {
        if (streetId == -1) {
            return "";
        }

        // Uses a new StreetDao on each call rather than the shared one. A stored street index
        // returns before any plugin is looked up.
        String index = new StreetDao(getConnection()).getPostIndex(streetId);
        if (!Utils.isEmptyString(index)) {
            return index;
        }

        Collection<GetIndexPoint> points = BGPluginManagerServer.getManager().getInvokeables(GetIndexPoint.class, true);

        if (points.size() > 1) {
            throw new BGMessageException("Более одного плагина подключено к интерфейсу выдачи индекса дома");
        }

        GetIndexPoint finder = null;

        if (points.size() == 1) {
            finder = points.iterator().next();
        }

        if (finder != null) {
            int houseNumber = -1;
            String houseFrac = null;

            if (houseField != null) {
                StringBuilder str = new StringBuilder();
                for (int i = 0; i < houseField.length(); i++) {
                    char ch = houseField.charAt(i);
                    if (!Character.isDigit(ch)) {
                        houseFrac = houseField.substring(i);
                        break;
                    } else {
                        str.append(ch);
                    }
                }

                // A houseField with no leading digits parses to 0, so with no positive house given
                // the plugin is asked for house 0.
                houseNumber = Utils.parseInt(str.toString(), 0);
            }
            house = house > 0 ? house : houseNumber;
            corp = corp != null ? corp : houseFrac;

            index = finder.getIndex(getConnection(), logger, streetId, house, corp);
            if (!Utils.isEmptyString(index)) {
                return index;
            }
        }

        return "";
    }
}
