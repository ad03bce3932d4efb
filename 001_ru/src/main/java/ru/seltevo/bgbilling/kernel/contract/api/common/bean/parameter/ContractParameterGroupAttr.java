package ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter;

import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPref;
import ru.seltevo.bgbilling.kernel.contract.param.common.bean.ContractParameterPrefType;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;
import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttrType;

/**
 * Параметр договора как атрибут: тип (код ContractParameterPrefType) и признаки ContractParameterPref (история, видимость абоненту).
 */
public class ContractParameterGroupAttr
    extends EntitySpecAttr
{
    private int flags;

    /**
     * Имя типа (text, boolean, date, email...) - имя EntitySpecAttrType с тем же кодом; по нему загрузчик выбирает значение.
     */
    public String getTypeName()
    {
        EntitySpecAttrType type = EntitySpecAttrType.getEntitySpecAttrType( getType() );
        return type != null ? type.name().toLowerCase() : ContractParameterPrefType.getType( getType() ).getTitle();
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
