/*
 * Reads and writes tariff plans in tariff_plan and answers which plans suit a contract. Every read
 * maps rows through getFromRS, so list, get, getTariffPlanList and getTariffPlanMap share the same
 * field mapping and web-title rule. getTariffPlanMap builds on list and keeps its title order.
 * update inserts or updates depending on the plan id, and usesModule checks the nodes of the
 * plan's tree. The connection belongs to the caller, and close does nothing.
 */
package ru.seltevo.bgbilling.kernel.tariff.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.common.bean.TariffPlan;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * Тарифные планы (tariff_plan).
 */
public class TariffPlanDao
    implements AutoCloseable
{
    private final Connection con;

    public TariffPlanDao( Connection con )
    {
        this.con = con;
    }

    /**
     * Все планы по названию.
     */
    public List<TariffPlan> list()
        throws BGException
    {
        List<TariffPlan> result = new ArrayList<>();
        try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM tariff_plan ORDER BY title" );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                result.add( getFromRS( rs ) );
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }

    public TariffPlan get( int id )
        throws BGException
    {
        try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM tariff_plan WHERE id=?" ) )
        {
            ps.setInt( 1, id );
            try( ResultSet rs = ps.executeQuery() )
            {
                // Null when no row has this id.
                return rs.next() ? getFromRS( rs ) : null;
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    private TariffPlan getFromRS( ResultSet rs )
        throws SQLException
    {
        TariffPlan plan = new TariffPlan();
        plan.setId( rs.getInt( "id" ) );
        plan.setTitle( rs.getString( "title" ) );
        plan.setUsed( rs.getInt( "used" ) > 0 );
        plan.setTreeId( rs.getInt( "tree_id" ) );
        // The web title falls back to the plain title when use_title_in_web is set or title_web is
        // blank; otherwise title_web is used. Example: title "Base", title_web "Base web" and flag
        // 0 give "Base web"; the same row with flag 1 gives "Base".
        plan.setTitleWeb( rs.getInt( "use_title_in_web" ) > 0 || Utils.isBlankString( rs.getString( "title_web" ) ) ? plan.getTitle() : rs.getString( "title_web" ) );
        return plan;
    }

    /**
     * Новый план (с деревом treeId) или новые название и признак использования плана; возвращает код плана.
     */
    public int update( TariffPlan plan )
        throws BGException
    {
        // An id below 1 means a new plan. The third parameter differs by query: it is tree_id for
        // INSERT and the WHERE id for UPDATE, so an update never changes the tree. The insert
        // fills config, comment and description with empty strings, and the generated id is
        // written back into plan.
        boolean insert = plan.getId() < 1;
        String query = insert ? "INSERT INTO tariff_plan SET title=?, used=?, tree_id=?, config='', comment='', description=''"
            : "UPDATE tariff_plan SET title=?, used=? WHERE id=?";
        try( PreparedStatement ps = con.prepareStatement( query, Statement.RETURN_GENERATED_KEYS ) )
        {
            // A null title goes through Utils.maskNull rather than being bound as null.
            ps.setString( 1, Utils.maskNull( plan.getTitle() ) );
            ps.setInt( 2, plan.isUsed() ? 1 : 0 );
            ps.setInt( 3, insert ? plan.getTreeId() : plan.getId() );
            ps.executeUpdate();
            if( insert )
            {
                plan.setId( ServerUtils.lastInsertId( ps ) );
            }
            return plan.getId();
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * true, если в дереве плана есть узел модуля moduleId.
     */
    public boolean usesModule( int tariffPlanId, int moduleId )
        throws BGException
    {
        // LIMIT 1 stops at the first matching node, since only existence matters.
        try( PreparedStatement ps = con.prepareStatement( "SELECT 1 FROM tariff_plan AS tp INNER JOIN tree_node AS n ON n.tree_id=tp.tree_id WHERE tp.id=? AND n.mid=? LIMIT 1" ) )
        {
            ps.setInt( 1, tariffPlanId );
            ps.setInt( 2, moduleId );
            try( ResultSet rs = ps.executeQuery() )
            {
                return rs.next();
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
    }

    /**
     * Планы, подходящие договору: без меток договоров или с одной из его меток, для любого лица или лица договора
     * (face 0 - физическое, 1 - юридическое), с маской, под которую подходит номер договора; план
     * defaultTariffPlanId - всегда.
     */
    public List<TariffPlan> getTariffPlanList( int defaultTariffPlanId, List<Integer> contractLabelIds, int face, String title )
        throws BGException
    {
        List<TariffPlan> result = new ArrayList<>();
        List<Integer> labels = contractLabelIds != null ? contractLabelIds : Collections.emptyList();
        try( PreparedStatement ps = con.prepareStatement( "SELECT * FROM tariff_plan ORDER BY title" );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                TariffPlan plan = getFromRS( rs );
                List<Integer> planLabels = Utils.toIntegerList( rs.getString( "contract_labels" ) );
                int planFace = rs.getInt( "face" );
                String mask = rs.getString( "mask" );
                // All three tests must hold. Labels: a plan with no labels fits everyone;
                // otherwise at least one of its labels must be among the contract's. Face: plan
                // face 0 fits both kinds; otherwise it is stored shifted by one, so a legal-entity
                // contract (face 1) fits plan face 2. Mask: a blank mask fits; otherwise matches
                // decides. Example: plan labels [3, 5], face 2 and a blank mask fit a contract
                // with labels [5] and face 1.
                boolean fits = (planLabels.isEmpty() || planLabels.stream().anyMatch( labels::contains ))
                               && (planFace == 0 || planFace == face + 1)
                               && (Utils.isBlankString( mask ) || matches( mask, title ));
                // The default plan is kept even when it fails every test.
                if( fits || plan.getId() == defaultTariffPlanId )
                {
                    result.add( plan );
                }
            }
        }
        catch( SQLException e )
        {
            throw new BGException( e );
        }
        return result;
    }

    private static boolean matches( String mask, String title )
    {
        try
        {
            // find accepts a match anywhere in the title, so an unanchored mask such as 12 fits
            // 5120. A null title or a mask that fails to compile gives false rather than an error.
            return title != null && Pattern.compile( mask ).matcher( title ).find();
        }
        catch( PatternSyntaxException e )
        {
            return false;
        }
    }

    @Override
    public void close()
    {
    }

    /**
     * Все планы по коду.
     */
    public Map<Integer, TariffPlan> getTariffPlanMap()
        throws BGException
    {
        Map<Integer, TariffPlan> result = new LinkedHashMap<>();
        for( TariffPlan plan : list() )
        {
            result.put( plan.getId(), plan );
        }
        return result;
    }
}
