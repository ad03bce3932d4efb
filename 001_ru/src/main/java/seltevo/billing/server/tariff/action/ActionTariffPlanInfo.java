/*
 * Returns one tariff plan's columns as attributes of a tariffPlan element, with its config text
 * split into one row element per line.
 */
package seltevo.billing.server.tariff.action;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;
import seltevo.billing.server.contract.action.base.ActionBase;

/**
 * Тарифный план tpid: &lt;tariffPlan id used useTitleInWeb face comment description mask title titleWeb tree_id&gt;
 * с конфигурацией строками &lt;config&gt;&lt;row text/&gt;...&lt;/config&gt;.
 */
public class ActionTariffPlanInfo
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM tariff_plan WHERE id=?" ) )
        {
            ps.setInt( 1, getIntParameter( "tpid", 0 ) );
            try( ResultSet rs = ps.executeQuery() )
            {
                // An unknown tpid fails with a message before any element is created.
                if( !rs.next() )
                {
                    throw new BGMessageException( "Тарифный план не найден." );
                }
                Element plan = createElement( rootNode, "tariffPlan" );
                plan.setAttribute( "id", rs.getString( "id" ) );
                plan.setAttribute( "used", rs.getString( "used" ) );
                plan.setAttribute( "useTitleInWeb", rs.getString( "use_title_in_web" ) );
                plan.setAttribute( "face", rs.getString( "face" ) );
                plan.setAttribute( "comment", Utils.maskNull( rs.getString( "comment" ) ) );
                plan.setAttribute( "description", Utils.maskNull( rs.getString( "description" ) ) );
                plan.setAttribute( "mask", rs.getString( "mask" ) );
                plan.setAttribute( "title", rs.getString( "title" ) );
                plan.setAttribute( "titleWeb", rs.getString( "title_web" ) );
                plan.setAttribute( "tree_id", rs.getString( "tree_id" ) );
                Element config = createElement( plan, "config" );
                // A null config is treated as empty text.
                String text = Utils.maskNull( rs.getString( "config" ) );
                // The regex accepts both LF and CRLF line ends, and limit -1 keeps trailing empty
                // lines, so "a\r\nb\n" gives rows a, b and an empty one. Empty text gives no rows
                // at all, because splitting it would yield one empty row.
                for( String line : text.isEmpty() ? new String[0] : text.split( "\r?\n", -1 ) )
                {
                    createElement( config, "row" ).setAttribute( "text", line );
                }
            }
        }
    }
}
