/*
 * Data access for quarters in the address_quarter table, using the shared city-item DAO with
 * Quarter as the bean it builds from rows.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;

import ru.seltevo.common.model.SearchResult;
import ru.seltevo.oss.kernel.directories.address.common.bean.Quarter;

public class QuarterDao extends AbstractCityItemDao<Quarter> {

    public QuarterDao(Connection con) {
        super(con, "address_quarter");
    }

    @Override
    protected Quarter newBean() {
        return new Quarter();
    }

    /**
     * Does nothing when searchResult is null. Otherwise the base search runs with a mapper that
     * builds a Quarter from each row, and if mapping a row throws, the error is logged and the
     * mapper returns null for that row.
     */
    public void searchQuarterList(SearchResult<Quarter> searchResult, int cityId, String quarterMask)
    {
        if(searchResult != null)
            super.searchStreetList(searchResult, cityId, quarterMask, rs -> {
                try {
                    return getFromRS(rs);
                } catch (Exception ex) {
                    logger.error( ex);
                }
                return null;
            } );
    }
}
