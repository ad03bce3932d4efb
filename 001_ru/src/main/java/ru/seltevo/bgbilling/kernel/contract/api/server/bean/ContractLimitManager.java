/*
 * Decides whether a contract may lower its limit, and stores each contract's blocking mode.
 * Numbered limit configurations are read from the server setup keys contract.limit.N.* and cached
 * through the Conf config. getContractLimitParameters picks the first configuration whose groups
 * share a label with the contract. It then checks the contract_limit_manage_mode row and the count
 * of open lowerings in contract_limit_manage before returning that configuration. A failed check
 * throws a BGMessageException with a message key. A reached expired count also switches the mode
 * to blocked through setLimitManageMode, which updates or inserts the mode row and then appends an
 * audit row.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import seltevo.billing.server.util.Config;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.Contract;
import ru.seltevo.bgbilling.kernel.contract.label.server.bean.ContractLabelManager;
import ru.seltevo.bgbilling.kernel.contract.limit.common.bean.ContractLimitParameters;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Utils;

public class ContractLimitManager
{
    /**
     * Status codes stored in contract_limit_manage.status; only the not-payoffed and partial codes
     * are counted in this class.
     */
    public static final int VPAY_NOT_PAYOFFED = 0;
    public static final int VPAY_PARTIAL_PAYOFFED = 1;
    public static final int VPAY_PAYOFFED = 2;
    public static final int VPAY_EXPIRED = 3;

    /**
     * Values of contract_limit_manage_mode.mode that stop the checks at once; any other stored
     * value, for example 0, lets them continue.
     */
    private static final int MODE_DISABLED = 1;
    private static final int MODE_DISABLED_FOR_EXPIRED = 2;

    /**
     * Shared by every query here, including the ContractLabelManager it builds; it is never closed
     * in this class.
     */
    private Connection con;

    public ContractLimitManager( Connection con )
    {
        this.con = con;
    }

    /**
     * Scans consecutive indexes from 1 and stops at the first index with no .groups key, so with
     * contract.limit.1 and contract.limit.3 set but not .2 only the first is loaded. Each missing
     * numeric key falls back to its default, such as mindays 1, maxdays 10, delaydays 30, minsumm
     * 10, maxsumm 100 and minlimit -100.
     */
    private static final List<ContractLimitParameters> load( Setup setup )
    {
        List<ContractLimitParameters> result = new ArrayList<>();

        int index = 1;
        String prefix = "contract.limit.1";
        String groups = setup.get( prefix + ".groups", null );

        while( groups != null )
        {
            result.add( new ContractLimitParameters(
                Utils.toIntegerSet( groups ),
                setup.getInt(
                    prefix + ".maxnotpayoffed",
                    0 ),
                setup.getInt(
                    prefix + ".maxpartialpayoffed",
                    0 ),
                setup.getInt(
                    prefix + ".maxexpiredforblock",
                    0 ),
                setup.getInt(
                    prefix + ".mindays",
                    1 ),
                setup.getInt(
                    prefix + ".maxdays",
                    10 ),
                setup.getInt(
                    prefix + ".delaydays",
                    30 ),
                setup.getBigDecimal(
                    prefix + ".minsumm",
                    new BigDecimal( 10 ) ),
                setup.getBigDecimal(
                    prefix + ".maxsumm",
                    new BigDecimal( 100 ) ),
                setup.getBigDecimal(
                    prefix + ".minlimit",
                    new BigDecimal( -100 ) ) ) );

            index++;
            prefix = "contract.limit." + index;

            groups = setup.get( prefix + ".groups", null );
        }
        return result;
    }

    /**
     * Config holder, so the parsed list is built when the config object is created rather than on
     * every call; it reads the server setup, not the module setup.
     */
    private static class Conf extends Config
    {
        final List<ContractLimitParameters> contractLimitParameters;

        public Conf( int moduleId, ParameterMap moduleSetup, Setup serverSetup )
        {
            super( moduleId, moduleSetup, serverSetup );
            contractLimitParameters = load( serverSetup );
        }
    }

    public ContractLimitParameters getContractLimitParameters(
        final Setup setup,
        final Contract contract )
        throws BGException
    {
        return getContractLimitParameters( setup, contract.getId() );
    }

    public ContractLimitParameters getContractLimitParameters(
        final Setup setup,
        final int contractId )
        throws BGException
    {
        // Module id 0 is the key under which the cached Conf is requested; a null list falls back
        // to parsing the setup directly.
        List<ContractLimitParameters> contractLimitParameters =
            setup.getConfig( 0, Conf.class ).contractLimitParameters;
        if( contractLimitParameters == null )
        {
            contractLimitParameters = load( setup );
        }

        try
        {
            ContractLabelManager contractLabelManager = new ContractLabelManager( con );
            List<Integer> contractLabelIds = contractLabelManager.getContractLabelIds( contractId );

            // the first configuration sharing a label with the contract applies
            for( ContractLimitParameters limit : contractLimitParameters )
            {
                // A configuration matches when any id in its groups set is also one of the
                // contract's label ids; configurations are tried in load order.
                if( limit.getContractLabelIds().stream()
                    .anyMatch( labelId -> contractLabelIds.contains( labelId )))
                {
                    // without a mode row limit lowering stays disabled
                    int mode = MODE_DISABLED;
                    int cnt = 0;

                    try( PreparedStatement ps = con.prepareStatement(
                        "SELECT mode, cnt FROM contract_limit_manage_mode WHERE cid=?" ))
                    {
                        ps.setInt( 1, contractId );
                        try( ResultSet rs = ps.executeQuery() )
                        {
                            // Keeps the values of the last row returned; with no row the defaults
                            // above remain.
                            while( rs.next() )
                            {
                                mode = rs.getInt( 1 );
                                cnt = rs.getInt( 2 );
                            }
                        }
                    }

                    switch( mode )
                    {
                        case MODE_DISABLED:
                            throw new BGMessageException(
                                "Возможность понижения лимита заблокирована",
                                "contractLimitManage.disabled" );
                        case MODE_DISABLED_FOR_EXPIRED:
                            throw new BGMessageException(
                                setup.get(
                                    "limit.max.nopayed.msg",
                                    "Превышено максимальное количество просроченных понижений. " +
                                    "Возможность понижения лимита заблокирована" ),
                                    "contractLimitManage.disabledForExpired" );
                    }

                    // A limit of 0 or less turns this check off; with maxexpiredforblock 3 and cnt
                    // 3 the contract is switched to MODE_DISABLED_FOR_EXPIRED (recorded as user 0)
                    // before the refusal, so later calls fail at the switch instead.
                    if( limit.getMaxExpiredForBlock() > 0 &&
                        limit.getMaxExpiredForBlock() <= cnt )
                    {
                        setLimitManageMode( 0, contractId, MODE_DISABLED_FOR_EXPIRED );
                        throw new BGMessageException(
                            setup.get(
                                "limit.max.nopayed.msg",
                                "Превышено максимальное количество просроченных понижений. " +
                                "Возможность понижения лимита заблокирована" ),
                            "contractLimitManage.disabledForExpired" );
                    }

                    int notPayoffed = 0;
                    int partialPayoffed = 0;

                    try( PreparedStatement ps = con.prepareStatement(
                        "SELECT COUNT(id) FROM contract_limit_manage WHERE cid=? AND status=?" ))
                    {
                        ps.setInt( 1, contractId );
                        ps.setInt( 2, VPAY_NOT_PAYOFFED );
                        try( ResultSet rs = ps.executeQuery() )
                        {
                            while( rs.next() )
                            {
                                notPayoffed = rs.getInt( 1 );
                            }
                        }

                        // Reuses the same statement; parameter 1 keeps the contract id, and only
                        // the status parameter is rebound before the second count.
                        ps.setInt( 2, VPAY_PARTIAL_PAYOFFED );
                        try( ResultSet rs = ps.executeQuery() )
                        {
                            while( rs.next() )
                            {
                                partialPayoffed = rs.getInt( 1 );
                            }
                        }
                    }

                    // The comparisons are strict, so with the default maxnotpayoffed 0 one unpaid
                    // lowering (0 < 1) already refuses, while zero unpaid ones pass.
                    if( limit.getMaxNotPayoffed() < notPayoffed ||
                        limit.getMaxPartialPayoffed() < partialPayoffed )
                    {
                        throw new BGMessageException(
                            setup.get(
                                "limit.max.current.msg",
                                "Вы не можете в данный момент понизить лимит. Превышено " +
                                "максимальное количество не погашенных и/или частично " +
                                "погашенных понижений" ),
                            "contractLimitManage.limited" );
                    }
                    return limit;
                }
            }

            // Reached when the list is empty or no configuration shares a label with the contract.
            throw new BGMessageException(
                "Возможность понижения лимита заблокирована " +
                "(не найдена подходящая конфигурация)",
                "contractLimitManage.disabled" );
        }
        catch( SQLException e )
        {
            // SQL failures from any of the queries surface as BGException.
            throw new BGException( e );
        }
    }

    /**
     * Tries an UPDATE first, which also resets cnt to 0. Only when no row was affected does it
     * INSERT a row with cid and mode. In every case it then appends a timestamped row with user,
     * mode and contract to log_contract_limit_manage_mode.
     */
    public void setLimitManageMode( int userId, int contractId, int mode )
        throws BGException
    {
        boolean update = false;
        {
            String query = "UPDATE contract_limit_manage_mode SET mode=?, cnt=? " +
                "WHERE cid=?";
            try ( PreparedStatement ps = con.prepareStatement( query ) )
            {
                ps.setInt( 1, mode );
                ps.setInt( 2, 0 );
                ps.setInt( 3, contractId );
                update = ps.executeUpdate() > 0;
            }
            catch( SQLException ex )
            {
                throw new BGException( ex );
            }
        }
        if( !update )
        {
            String query =
                "INSERT INTO contract_limit_manage_mode SET cid=?, mode=?";
            try ( PreparedStatement ps = con.prepareStatement( query ) )
            {
                ps.setInt( 1, contractId );
                ps.setInt( 2, mode );
                ps.executeUpdate();
            }
            catch( SQLException ex )
            {
                throw new BGException( ex );
            }
        }
        String query =
            "INSERT INTO log_contract_limit_manage_mode VALUES ( now(), ?, ?, ? )";
        try ( PreparedStatement ps = con.prepareStatement( query ) )
        {
            ps.setInt( 1, userId );
            ps.setInt( 2, mode );
            ps.setInt( 3, contractId );
            ps.executeUpdate();
        }
        catch( SQLException ex )
        {
            throw new BGException( ex );
        }
    }
}
