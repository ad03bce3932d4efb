/*
 * Copies a tariff plan: its tree first, then the plan row pointing at the new tree, then its
 * variables under the new plan id. It reports the new id.
 */
package seltevo.billing.server.tariff.action;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import seltevo.billing.server.contract.action.base.ActionBase;
import seltevo.billing.server.tariff.TariffTreeBuilder;

/**
 * Копия плана tpid с копией его дерева и переменных: &lt;tariffPlan id/&gt; - код копии.
 */
public class ActionCopyTariffPlan
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        int tpid = getIntParameter( "tpid", 0 );
        int treeId;
        try( PreparedStatement ps = con.prepareStatement( "SELECT tree_id FROM tariff_plan WHERE id=?" ) )
        {
            ps.setInt( 1, tpid );
            try( ResultSet rs = ps.executeQuery() )
            {
                // An unknown tpid stops here, before anything is written.
                if( !rs.next() )
                {
                    throw new BGMessageException( "Тарифный план не найден." );
                }
                treeId = rs.getInt( 1 );
            }
        }
        // The tree is copied first because the new plan row needs its id.
        int newTreeId = new TariffTreeBuilder( con ).copyTree( treeId );
        int id;
        // The copy keeps each listed column, gets " (копия)" appended to its title and points at
        // the new tree; for example, title Base becomes "Base (копия)".
        String query = "INSERT INTO tariff_plan (title, title_web, use_title_in_web, used, face, mask, config, comment, description, contract_labels, tree_id)"
                       + " SELECT CONCAT(title, ' (копия)'), title_web, use_title_in_web, used, face, mask, config, comment, description, contract_labels, ?"
                       + " FROM tariff_plan WHERE id=?";
        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
        {
            ps.setInt( 1, newTreeId );
            ps.setInt( 2, tpid );
            ps.executeUpdate();
            id = ServerUtils.lastInsertId( ps );
        }
        // Variables need the new plan id, so this runs after the plan insert.
        try( PreparedStatement ps = con.prepareStatement( "INSERT INTO tariff_var (tpid, mid, type, title, default_value) SELECT ?, mid, type, title, default_value FROM tariff_var WHERE tpid=?" ) )
        {
            ps.setInt( 1, id );
            ps.setInt( 2, tpid );
            ps.executeUpdate();
        }
        createElement( rootNode, "tariffPlan" ).setAttribute( "id", String.valueOf( id ) );
    }
}
