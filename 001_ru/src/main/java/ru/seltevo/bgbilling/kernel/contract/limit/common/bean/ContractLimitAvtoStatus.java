package ru.seltevo.bgbilling.kernel.contract.limit.common.bean;

/**
 * Статус задания на изменение лимита; ALL - любой статус в поиске.
 */
public enum ContractLimitAvtoStatus
{
    ALL( "" ),
    ON( "1" ),
    OFF( "0" ),
    CANCEL( "2" );

    private final String code;

    ContractLimitAvtoStatus( String code )
    {
        this.code = code;
    }

    public String getCode()
    {
        return code;
    }

    /**
     * Статус по коду; неизвестный код - ALL.
     */
    public ContractLimitAvtoStatus getStatusByCode( String code )
    {
        for( ContractLimitAvtoStatus status : values() )
        {
            if( status.code.equals( code ) )
            {
                return status;
            }
        }
        return ALL;
    }
}
