/*
 * Saves the editable properties of one tariff plan with a single UPDATE of the tariff_plan row
 * whose id is tpid; the plan's tree is not touched. A user-facing BGMessageException is raised in
 * two cases: before any SQL for an empty title, and afterwards when no row matched.
 */
package seltevo.billing.server.tariff.action;

import java.sql.PreparedStatement;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.common.Utils;
import seltevo.billing.server.contract.action.base.ActionBase;

/**
 * Записывает свойства плана tpid (не его дерево): tpused, title, title_web, use_title_in_web, values - коды меток
 * (групп) договоров, face, mask, config, comment, description.
 */
public class ActionUpdateTariffPlan
    extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        String title = getParameter( "title", "" ).trim();
        // The title is trimmed before the check, so a title made only of spaces is rejected like a
        // missing one.
        if( title.isEmpty() )
        {
            throw new BGMessageException( "Не задано название тарифного плана." );
        }
        String query = "UPDATE tariff_plan SET used=?, title=?, title_web=?, use_title_in_web=?, contract_labels=?, face=?, mask=?, config=?, comment=?,"
                       + " description=? WHERE id=?";
        try( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, getIntParameter( "tpused", 0 ) );
            ps.setString( 2, title );
            ps.setString( 3, getParameter( "title_web", "" ).trim() );
            // use_title_in_web defaults to 1 when absent, while tpused and face default to 0.
            ps.setInt( 4, getIntParameter( "use_title_in_web", 1 ) );
            // The values text is parsed into integers by Utils.toIntegerList and written back
            // through Utils.toString. contract_labels therefore gets that helper's output, not the
            // raw parameter text.
            ps.setString( 5, Utils.toString( Utils.toIntegerList( getParameter( "values", "" ) ) ) );
            ps.setInt( 6, getIntParameter( "face", 0 ) );
            ps.setString( 7, getParameter( "mask", "" ) );
            ps.setString( 8, getParameter( "config", "" ) );
            ps.setString( 9, getParameter( "comment", "" ) );
            ps.setString( 10, getParameter( "description", "" ) );
            ps.setInt( 11, getIntParameter( "tpid", 0 ) );
            // Zero updated rows means no tariff_plan row has id tpid. The statement is closed by
            // try-with-resources whether or not the exception is thrown.
            if( ps.executeUpdate() == 0 )
            {
                throw new BGMessageException( "Тарифный план не найден." );
            }
        }
    }
}
