/*
 * One label node: id, title, parent id and child nodes. children starts as an empty list, so a
 * tree builder can add to it at once; setChildren replaces that list outright.
 */
package ru.seltevo.bgbilling.kernel.contract.label.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * Метка договоров в дереве меток.
 */
public class ContractLabelTreeItem
    extends IdTitle
{
    private int parentId;
    private List<ContractLabelTreeItem> children = new ArrayList<>();

    public int getParentId()
    {
        return parentId;
    }

    public void setParentId( int parentId )
    {
        this.parentId = parentId;
    }

    public List<ContractLabelTreeItem> getChildren()
    {
        return children;
    }

    public void setChildren( List<ContractLabelTreeItem> children )
    {
        this.children = children;
    }
}
