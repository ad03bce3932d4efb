/*
 * Converts a web service ContractStatus bean into the server-side ContractStatus bean by passing
 * it to that bean's constructor.
 */
package ru.seltevo.bgbilling.kernel.contract.status.server;

import ru.seltevo.bgbilling.kernel.contract.status.common.bean.ContractStatus;

public class ContractStatusUtils
{
    /**
     * Бин веб-сервиса в бин статуса сервера.
     */
    public static seltevo.billing.server.contract.bean.ContractStatus toContractStatusOld( ContractStatus status )
    {
        return new seltevo.billing.server.contract.bean.ContractStatus( status );
    }
}
