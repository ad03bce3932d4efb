/*
 * Event carrying the user who changed contract parameter groups, together with the old and new
 * group, either of which may be null.
 */
package ru.seltevo.bgbilling.kernel.contract.api.common.event;

import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroup;
import ru.seltevo.bgbilling.kernel.event.common.Event;

/**
 * Изменены группы параметров договора: прежнее и новое значение (null - не указано, изменение не одного элемента).
 */
public class ContractParameterGroupModifiedEvent
    extends Event
{
    private ContractParameterGroup oldValue;
    private ContractParameterGroup newValue;

    /**
     * Leaves both values null.
     */
    protected ContractParameterGroupModifiedEvent()
    {
    }

    public ContractParameterGroupModifiedEvent( int userId, ContractParameterGroup oldValue, ContractParameterGroup newValue )
    {
        // Both leading Event arguments are 0, and the user code goes third, matching the attribute
        // event.
        super( 0, 0, userId );
        this.oldValue = oldValue;
        this.newValue = newValue;
    }

    public ContractParameterGroup getOldValue()
    {
        return oldValue;
    }

    public ContractParameterGroup getNewValue()
    {
        return newValue;
    }
}
