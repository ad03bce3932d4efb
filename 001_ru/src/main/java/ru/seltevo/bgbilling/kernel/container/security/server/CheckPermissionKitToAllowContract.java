package ru.seltevo.bgbilling.kernel.container.security.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import ru.seltevo.bgbilling.kernel.module.common.bean.PermissionKit;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;

/**
 * Договоры и параметры, разрешённые наборами прав.
 */
public class CheckPermissionKitToAllowContract
{
    private static final Logger logger = LogManager.getLogger();

    /**
     * Наборы, разрешающие договор: у набора нет доменов или домен договора в его доменах, и нет меток
     * или у договора есть одна из его меток (то же условие, что в фильтре списка договоров).
     */
    public static List<PermissionKit> checkAllowContract( List<PermissionKit> permissionKits, int contractId )
    {
        List<Integer> labels = PermissionOfRoles.getInstance().getContractLabelsMap().getOrDefault( contractId, Collections.emptyList() );
        Integer domainId = null;
        List<PermissionKit> result = new ArrayList<>();
        for( PermissionKit kit : permissionKits )
        {
            if( Utils.notEmptyCollection( kit.getDomenIds() ) )
            {
                if( domainId == null )
                {
                    domainId = getContractDomain( contractId );
                }
                if( !kit.getDomenIds().contains( domainId ) )
                {
                    continue;
                }
            }
            if( Utils.notEmptyCollection( kit.getContractLabels() ) && Collections.disjoint( kit.getContractLabels(), labels ) )
            {
                continue;
            }
            result.add( kit );
        }
        return result;
    }

    /**
     * Разрешено ли пользователю читать параметр договора pid и параметр объекта opid (если они заданы).
     */
    public static boolean check( String service, int pid, int opid, int userId )
    {
        return (pid <= 0 || PermissionOfRoles.checkReadContractParameter( pid, userId ))
               && (opid <= 0 || PermissionOfRoles.checkReadObjectParameter( opid, userId ));
    }

    private static int getContractDomain( int contractId )
    {
        try( Connection con = Setup.getSetup().getDBConnectionFromPool();
             PreparedStatement ps = con.prepareStatement( "SELECT domainId FROM contract WHERE id=?" ) )
        {
            ps.setInt( 1, contractId );
            try( ResultSet rs = ps.executeQuery() )
            {
                return rs.next() ? rs.getInt( 1 ) : 0;
            }
        }
        catch( SQLException e )
        {
            logger.error( e.getMessage(), e );
            return 0;
        }
    }
}
