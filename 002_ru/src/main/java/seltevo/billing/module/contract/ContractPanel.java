package seltevo.billing.module.contract;

import ru.seltevo.bgbilling.client.common.BGPanel;

/**
 * Вкладка карточки договора.
 */
public class ContractPanel
    extends BGPanel
{
    /**
     * Передача параметра во вкладку.
     */
    public void setParameter( Object parameter )
    {
    }
}
