/*
 * Describes one attribute of an entity specification: its value type code and whether changes to
 * it are kept in history.
 */
package ru.seltevo.oss.kernel.entity.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Атрибут спецификации: тип значения (EntitySpecAttrType) и признак ведения истории изменений.
 */
public class EntitySpecAttr
    extends IdTitle
{
    /**
     * Holds an EntitySpecAttrType code, which getEntitySpecAttrType maps back to the enum; an
     * unknown code maps to null.
     */
    private int type;
    private boolean history;

    public int getType()
    {
        return type;
    }

    public void setType( int type )
    {
        this.type = type;
    }

    public boolean isHistory()
    {
        return history;
    }

    public void setHistory( boolean history )
    {
        this.history = history;
    }
}
