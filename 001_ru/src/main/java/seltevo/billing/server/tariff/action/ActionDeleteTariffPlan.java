/*
 * Deletes a tariff plan together with its tree, variables and tariff group links; an unknown tpid
 * deletes nothing and raises no error.
 */
package seltevo.billing.server.tariff.action;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.tariff.TariffTreeBuilder;

/**
 * Удаляет план tpid с его деревом, переменными и вхождениями в группы тарифов.
 */
public class ActionDeleteTariffPlan
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        int tpid = getIntParameter( "tpid", 0 );
        try( PreparedStatement ps = con.prepareStatement( "SELECT tree_id FROM tariff_plan WHERE id=?" ) )
        {
            ps.setInt( 1, tpid );
            try( ResultSet rs = ps.executeQuery() )
            {
                // A tree_id of 0 or less means there is no tree; otherwise deleteTree also drops
                // the cached tree.
                if( rs.next() && rs.getInt( 1 ) > 0 )
                {
                    new TariffTreeBuilder( con ).deleteTree( rs.getInt( 1 ) );
                }
            }
        }
        // The tree_id was read before the plan row is deleted, because it could not be found
        // afterwards.
        for( String query : new String[] { "DELETE FROM tariff_plan WHERE id=?", "DELETE FROM tariff_var WHERE tpid=?", "DELETE FROM tariff_group_tariff WHERE tpid=?" } )
        {
            try( PreparedStatement ps = con.prepareStatement( query ) )
            {
                ps.setInt( 1, tpid );
                ps.executeUpdate();
            }
        }
    }
}
