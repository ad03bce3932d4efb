package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

import ru.seltevo.oss.kernel.entity.common.bean.EntitySpecAttr;

/**
 * Параметр объектов договоров: тип (1 - текст, 2 - список, 3 - дата, 4 - адрес, 5 - флаг), комментарий, ведение истории.
 */
public class ContractObjectParam
    extends EntitySpecAttr
{
    private String comment;

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }
}
