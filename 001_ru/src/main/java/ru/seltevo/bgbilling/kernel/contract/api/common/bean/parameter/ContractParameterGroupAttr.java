package ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter;

import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;

/**
 * Параметр договора как атрибут: тип (код ContractParameterPrefType) и признаки ContractParameterPref (история, видимость абоненту).
 */
public class ContractParameterGroupAttr
    extends EntitySpecAttr
{
    private int flags;

    public String getTypeName()
    {
        return ContractParameterPrefType.getType( getType() ).getTitle();
    }

    public int getFlags()
    {
        return flags;
    }

    public void setFlags( int flags )
    {
        this.flags = flags;
        setHistory( (flags & ContractParameterPref.FLAG_HISTORY) > 0 );
    }
}
