/*
 * Holds a multi-choice list attribute value: the chosen items as IdTitle entries plus a ready-made
 * title string, reporting the MULTILIST type code.
 */
package ru.seltevo.oss.kernel.entity.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * Значение атрибута-мультисписка: выбранные элементы (код &lt;= 0 - своё значение в названии) и их названия через ";".
 */
public class EntityAttrMultiList
    extends EntityAttr
{
    private String title;
    /**
     * Starts empty for the no-argument constructor; the other constructor stores the caller's list
     * reference as given, so the caller's later changes show here.
     */
    private List<IdTitle> valueList = new ArrayList<>();

    public EntityAttrMultiList()
    {
    }

    public EntityAttrMultiList( int entityId, int entitySpecAttrId, String title, List<IdTitle> valueList )
    {
        super( entityId, entitySpecAttrId );
        this.title = title;
        this.valueList = valueList;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public List<IdTitle> getValueList()
    {
        return valueList;
    }

    public void setValueList( List<IdTitle> valueList )
    {
        this.valueList = valueList;
    }

    @Override
    public int getType()
    {
        return EntitySpecAttrType.MULTILIST.getCode();
    }

    @Override
    public String toString()
    {
        // Only the stored title is used; valueList is not joined here, so the title must be kept
        // in step with the items by whoever sets them.
        return title != null ? title : "";
    }
}
