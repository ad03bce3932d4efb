/*
 * One entry of a list parameter's values: the id and title from IdTitle, plus the id of the
 * parameter it belongs to.
 */
package ru.seltevo.bgbilling.kernel.contract.object.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Значение справочника параметра-списка объектов.
 */
public class ListValue
    extends IdTitle
{
    private int paramId;

    public int getParamId()
    {
        return paramId;
    }

    public void setParamId( int paramId )
    {
        this.paramId = paramId;
    }
}
