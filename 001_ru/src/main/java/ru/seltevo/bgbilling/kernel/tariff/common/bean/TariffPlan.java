package ru.seltevo.bgbilling.kernel.tariff.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * Тарифный план: used - предлагается договорам, treeId - его тарифное дерево.
 */
public class TariffPlan
    extends IdTitle
{
    private boolean used = true;
    private int treeId;

    public boolean isUsed()
    {
        return used;
    }

    public void setUsed( boolean used )
    {
        this.used = used;
    }

    public int getTreeId()
    {
        return treeId;
    }

    public void setTreeId( int treeId )
    {
        this.treeId = treeId;
    }

    private String titleWeb;

    /**
     * Название плана для абонентов (личный кабинет, WebApi).
     */
    public String getTitleWeb()
    {
        return titleWeb;
    }

    public void setTitleWeb( String titleWeb )
    {
        this.titleWeb = titleWeb;
    }
}
