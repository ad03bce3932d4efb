/*
 * Event carrying the user who changed contract parameters, together with the old and new
 * attribute, either of which may be null.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.event;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroupAttr;
import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Изменены параметры договора или значения их справочников: прежнее и новое значение (null - не указано, изменение не одного элемента).
 */
public class ContractParameterGroupAttrModifiedEvent
    extends Event
{
    private ContractParameterGroupAttr oldValue;
    private ContractParameterGroupAttr newValue;

    /**
     * Leaves both values null.
     */
    protected ContractParameterGroupAttrModifiedEvent()
    {
    }

    public ContractParameterGroupAttrModifiedEvent( int userId, ContractParameterGroupAttr oldValue, ContractParameterGroupAttr newValue )
    {
        // The second Event argument, which ContractModifiedEvent fills with a contract code, stays
        // 0 here; only the user code is passed on.
        super( 0, 0, userId );
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public ContractParameterGroupAttr getOldValue()
    {
        return oldValue;
    }

    public ContractParameterGroupAttr getNewValue()
    {
        return newValue;
    }
}
