package seltevo.billing.module.contract;

/**
 * Вкладка карточки договора, получающая договор и контекст от карточки.
 */
public class ContractSubPanel
    extends ContractPanel
{
    public void init( ContractEditor parent )
    {
        init( "contract", parent.getModuleId() );
        setContractId( parent.getContractId() );
        setContext( parent.getContext() );
    }
}
