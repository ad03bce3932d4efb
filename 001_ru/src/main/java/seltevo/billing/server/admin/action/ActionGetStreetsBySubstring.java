/*
 * Admin action for street lookup as the user types. It passes streetSubstring to the street search
 * with no city filter and no page, and writes city, street and code for each match.
 */
package seltevo.billing.server.admin.action;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.oss.kernel.directories.address.common.bean.Street;
import ru.seltevo.oss.kernel.directories.address.server.bean.StreetDao;

/**
 * Улицы, в "город, улица" которых есть все слова streetSubstring: streetList/street@cityTitle,
 * streetTitle, streetId.
 */
public class ActionGetStreetsBySubstring
    extends ActionDirectoryBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        Element streetList = createElement( rootNode, "streetList" );
        try( StreetDao streetDao = new StreetDao( con ) )
        {
            // Unlike the paged street search action, this one passes null for both the city text
            // and the page.
            for( Street street : streetDao.search( 0, getParameter( "streetSubstring", "" ), null, null ) )
            {
                Element item = createElement( streetList, "street" );
                // A null city title is written as an empty string.
                item.setAttribute( "cityTitle", street.getCity().getTitle() != null ? street.getCity().getTitle() : "" );
                item.setAttribute( "streetTitle", street.getTitle() );
                item.setAttribute( "streetId", String.valueOf( street.getId() ) );
            }
        }
    }
}
