/*
 * Decides whether a contract may lower its limit now, and stores the per-contract block mode that
 * governs that decision. Rule blocks come from numbered server settings, and the first block
 * sharing a label with the contract is chosen. The contract's contract_limit_manage_mode row and
 * the status counts in contract_limit_manage then either return that block or stop the request
 * with a BGMessageException. Reaching the expired threshold makes setLimitManageMode store the
 * blocking mode and write a log row.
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
     * Values of contract_limit_manage.status; only the first two are counted, when open lowerings
     * are checked.
     */
    public static final int VPAY_NOT_PAYOFFED = 0;
    public static final int VPAY_PARTIAL_PAYOFFED = 1;
    public static final int VPAY_PAYOFFED = 2;
    public static final int VPAY_EXPIRED = 3;
 
    /**
     * Stored mode values that reject every request. Any other stored value, such as 0, falls
     * through to the count checks.
     */
    private static final int MODE_DISABLED = 1;
    private static final int MODE_DISABLED_FOR_EXPIRED = 2;

    /**
     * Supplied by the caller, used for every query and never closed here, so its lifetime and
     * commits stay with the caller.
     */
    private Connection con;

    public ContractLimitManager( Connection con )
    {
        this.con = con;
    }

    /**
     * Reads blocks contract.limit.1, contract.limit.2 and so on, stopping at the first number
     * without a .groups key: with blocks 1, 2 and 4 configured, only 1 and 2 load. List order
     * follows the numbering, which decides which block wins later.
     */
    private final static List<ContractLimitParameters> load(Setup setup)
    {
        List<ContractLimitParameters> result = new ArrayList<>();

        int i = 1;
        String _groups = setup.get("contract.limit.1.groups",null);
        String prefix = "contract.limit.1";
        while (_groups != null) {
            ContractLimitParameters param = new ContractLimitParameters(
                    Utils.toIntegerSet(_groups),
                    setup.getInt(prefix+".maxnotpayoffed",0),
                    setup.getInt(prefix+".maxpartialpayoffed",0),
                    setup.getInt(prefix+".maxexpiredforblock",0),
                    setup.getInt(prefix+".mindays",1),
                    setup.getInt(prefix+".maxdays",10),
                    setup.getInt(prefix+".delaydays",30),
                    setup.getBigDecimal(prefix+".minsumm",new BigDecimal(10)),
                    setup.getBigDecimal(prefix+".maxsumm",new BigDecimal(100)),
                    setup.getBigDecimal(prefix+".minlimit",new BigDecimal(-100))
                    );
            result.add(param);
            i++;
            prefix = "contract.limit." + i;
            _groups = setup.get(prefix + ".groups", null);
        }
        return result;
    }

    /**
     * Holds the rule list built once when this Config is constructed; the lookup below requests it
     * under module id 0.
     */
    private static class Conf extends Config
    {
        final List<ContractLimitParameters> contractLimitParameters;

        public Conf(int moduleId, ParameterMap moduleSetup, Setup serverSetup)
        {
            super(moduleId, moduleSetup, serverSetup);

            contractLimitParameters = load(serverSetup);
        }
    }

    public ContractLimitParameters getContractLimitParameters(final Setup setup, final Contract contract)
        throws BGException
    {
        return getContractLimitParameters(setup, contract.getId());
    }

    /**
     * Returns the matching rule block when lowering is allowed, and otherwise throws a
     * BGMessageException whose key names the reason. SQL failures are wrapped in BGException.
     */
    public ContractLimitParameters getContractLimitParameters(final Setup setup, final int contractId)
        throws BGException
    {
        List<ContractLimitParameters> contractLimitParameters = ((Conf)setup.getConfig(0, Conf.class)).contractLimitParameters;
        if (contractLimitParameters == null) {
            contractLimitParameters = load(setup);
        }

        try {
            ContractLabelManager contractLabelManager = new ContractLabelManager(con);
            final List<Integer> contractLabelIds = contractLabelManager.getContractLabelIds( contractId );

            ContractLimitParameters limitParameters = null;
            // Mode starts as MODE_DISABLED, so a contract with no row in
            // contract_limit_manage_mode is rejected by the switch below.
            int cnt = 0, mode = MODE_DISABLED;
            boolean match;
            for(ContractLimitParameters p : contractLimitParameters) { // берём первые подходящиие параметры
                match=false;
                // A block matches when any one of its label ids is among the contract's labels, so
                // a block with no label ids never matches.
                for(Integer labelId : p.getContractLabelIds()) {
                    if( contractLabelIds.contains(labelId) ) {
                        match = true;
                        break;
                    }
                }
                if ( match ) {
                    limitParameters = p;
                    break;
                }
            }
            // Reached when no block shares a label with the contract, including when no blocks are
            // configured at all.
            if( limitParameters == null ) {
                throw new BGMessageException( "Возможность понижения лимита заблокирована (не найдена подходящая конфигурация)",
                    "contractLimitManage.disabled"
                );
            }

            // режим работы с доступным лимитом: 1-отключено
            try( final PreparedStatement ps = con.prepareStatement( "SELECT mode, cnt FROM contract_limit_manage_mode WHERE cid=?" ) ) {
                ps.setInt( 1, contractId );
                try( ResultSet rs = ps.executeQuery() ) {
                    // If several rows exist for the contract, the last one read supplies mode and
                    // cnt.
                    while( rs.next() ) {
                        mode = rs.getInt( 1 );
                        cnt = rs.getInt( 2 );
                    }
                }
            }

            switch( mode ) {
                case MODE_DISABLED: {
                    throw new BGMessageException( "Возможность понижения лимита заблокирована",
                        "contractLimitManage.disabled"
                    );
                }
                case MODE_DISABLED_FOR_EXPIRED: {
                    throw new BGMessageException(
                         setup.get("limit.max.nopayed.msg",
                        		"Превышено максимальное количество просроченных понижений. Возможность понижения лимита заблокирована"),
                        "contractLimitManage.disabledForExpired"
                    );
                }
                // A threshold of 0 turns the expired check off. Otherwise cnt at or above it
                // blocks: with threshold 3 and cnt 3, mode 2 is stored (logged with user id 0) and
                // later calls fail at the MODE_DISABLED_FOR_EXPIRED case without recounting.
                default: {
                    // проверить на просроченные и заблокировать понижение, если превышено их кол-во
                    if( limitParameters.getMaxExpiredForBlock() > 0 && limitParameters.getMaxExpiredForBlock() <= cnt ) {
                        setLimitManageMode(0, contractId, MODE_DISABLED_FOR_EXPIRED );

                        throw new BGMessageException(
                            setup.get("limit.max.nopayed.msg",
                           		"Превышено максимальное количество просроченных понижений. Возможность понижения лимита заблокирована"),
                           "contractLimitManage.disabledForExpired"
                       );
                    }

                    // проверяем кол-во непогашенных
                    int notPayoffed = 0, partialPayoffed = 0;
                    // One statement serves both counts: only the status parameter changes between
                    // the two executions, and the contract id stays bound.
                    try( final PreparedStatement ps = con.prepareStatement( "SELECT COUNT(id) FROM contract_limit_manage WHERE cid=? AND status=?" ) ) {
                    	// Подсчитываем непогашеннные
                        ps.setInt( 1, contractId );
                        ps.setInt( 2, VPAY_NOT_PAYOFFED );
                        try( ResultSet rs = ps.executeQuery() ) {
                            while( rs.next() ) {
                                notPayoffed = rs.getInt( 1 );
                            }
                        }
                        // Подсчитываем частично погашенные
                        ps.setInt( 2, VPAY_PARTIAL_PAYOFFED );
                        try( ResultSet rs = ps.executeQuery() ) {
                            while( rs.next() ) {
                                partialPayoffed = rs.getInt( 1 );
                            }
                        }
                    }
                    // The comparison is strict, so a maximum of 2 still passes with two open
                    // lowerings, while the default 0 rejects as soon as one exists (1 > 0).
                    if( limitParameters.getMaxNotPayoffed() < notPayoffed || limitParameters.getMaxPartialPayoffed() < partialPayoffed ) {
                        throw new BGMessageException(
                        	setup.get("limit.max.current.msg",
                       				"Вы не можете в данный момент понизить лимит. Превышено максимальное количество не погашенных и/или частично погашенных понижений"),
                            "contractLimitManage.limited"
                        );
                    }
                }
            }
            return limitParameters;
        } catch(SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * Управление понижением лимита  1-отключить полностью, 2-отключить при наличии просроченных
     */
     public void setLimitManageMode( int userId, int contractId, int mode )
        throws BGException
     {
         // Tries an UPDATE that also zeroes cnt and inserts only when no row is reported as
         // changed. A log row is appended afterwards.
         boolean update = false;
         String q = "UPDATE contract_limit_manage_mode SET mode=?, cnt=? WHERE cid=?";
         try( final PreparedStatement ps = con.prepareStatement( q ) ) {
             ps.setInt( 1, mode );
             ps.setInt( 2, 0 );
             ps.setInt( 3, contractId );
             update = ps.executeUpdate() > 0;
         } catch( SQLException ex ){
             throw new BGException( ex );
         }
         if( !update ) {
             // The insert sets only cid and mode, leaving cnt to the table default; INSERT ... SET
             // is MySQL syntax.
             q = "INSERT INTO contract_limit_manage_mode SET cid=?, mode=?";
             try( final PreparedStatement ps = con.prepareStatement( q ) ) {
                 ps.setInt( 1, contractId );
                 ps.setInt( 2, mode );
                 ps.executeUpdate();
             } catch( SQLException ex ){
                 throw new BGException( ex );
             }
         }
         // Values go in table column order: current time, user id, mode, contract id. The three
         // statements run separately, with no transaction handling here.
         q = "INSERT INTO log_contract_limit_manage_mode VALUES ( now(), ?, ?, ? )";
         try( final PreparedStatement ps = con.prepareStatement( q ) ) {
             ps.setInt( 1, userId );
             ps.setInt( 2, mode );
             ps.setInt( 3, contractId );
             ps.executeUpdate();
         } catch( SQLException ex ){
             throw new BGException( ex );
         }
     }
}
