/*
 * Admin action that searches streets by words of the street name and part of the city title, and
 * writes one page of rows holding code, street and city.
 */
package seltevo.billing.server.admin.action;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Page;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.directories.address.server.bean.StreetDao;

/**
 * Улицы по словам названия stname и части названия города city_title, страница pageIndex/pageSize:
 * table/data/row@f0 код, f1 улица, f2 город.
 */
public class ActionGetAddressStreet
    extends ActionDirectoryBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        // The page index and size are used as given, defaulting to 1 and 25.
        Page page = new Page( getIntParameter( "pageIndex", 1 ), getIntParameter( "pageSize", 25 ) );
        Element data = createElement( createElement( rootNode, "table" ), "data" );

        try( StreetDao streetDao = new StreetDao( con ) )
        {
            // Missing search parameters are sent as empty strings.
            for( Street street : streetDao.search( 0, getParameter( "stname", "" ), getParameter( "city_title", "" ), page ) )
            {
                Element row = createElement( data, "row" );
                row.setAttribute( "f0", String.valueOf( street.getId() ) );
                row.setAttribute( "f1", street.getTitle() );
                // A null city title is written as an empty string.
                row.setAttribute( "f2", street.getCity().getTitle() != null ? street.getCity().getTitle() : "" );
            }
        }
    }
}
