/*
 * Area directory over the address_area table, reusing the city-item logic. searchAreaList hands
 * the paged search to searchStreetList and maps each row with getFromRS.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;

import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.Area;

/**
 * Справчник "Районы"
 *
 */
public class AreaDao extends AbstractCityItemDao<Area> {

    public AreaDao(Connection con) {
        super(con, "address_area");
    }

    @Override
    protected Area newBean() {
        return new Area();
    }

    public void searchAreaList(SearchResult<Area> searchResult, int cityId, String areaMask) {
        if (null != searchResult) {
            super.searchStreetList(searchResult, cityId, areaMask, rs -> {
                try {
                    return getFromRS(rs);
                } catch (Exception ex) {
                    logger.error(ex);
                    return null;
                }
            });
        }
    }
}
