package ru.seltevo.bgbilling.kernel.contract.autopayment.server.bean;

import java.sql.Connection;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.config.server.bean.ContractModuleConfigDao;
import ru.seltevo.common.Utils;

/**
 * Разрешение автоплатежей договору.
 */
public class ContractAutopaymentManager
{
    /**
     * Автоплатежи модуля разрешены договору, пока в его настройках модуля ключ autopayment.enable не выключен.
     */
    public static boolean isContractAutopaymentEnabled( Connection con, int moduleId, int contractId )
        throws BGException
    {
        try( ContractModuleConfigDao dao = new ContractModuleConfigDao( con, moduleId ) )
        {
            return Utils.parseBoolean( dao.get( contractId, "autopayment.enable" ), true );
        }
    }
}
