/*
 * Bean describing one permission kit. Each kind of rule lives in its own mutable list that starts
 * empty; getters return the live lists, so callers can add items in place, and setters swap in a
 * new list by reference.
 */
package ru.seltevo.bgbilling.kernel.module.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;

/**
 * Набор прав (ограничений) роли: разрешённые действия и группы действий, метки и домены
 * разрешённых договоров, доступ к параметрам договоров и объектов.
 * Доступ к параметру - строка "код:чтение:запись" (0 - по умолчанию, 1 - разрешено, 2 - запрещено).
 */
public class PermissionKit
    extends IdTitle
{
    private String description;
    private List<Integer> contractLabels = new ArrayList<>();
    private List<Integer> domenIds = new ArrayList<>();
    /**
     * Actions listed one by one; whole groups go into actionGroups instead.
     */
    private List<BGSAction> actions = new ArrayList<>();
    private List<BGSActionGroup> actionGroups = new ArrayList<>();
    /**
     * Parameter access entries in the "code:read:write" string form; for example, "12:1:2" allows
     * reading parameter 12 and forbids writing it.
     */
    private List<String> pids = new ArrayList<>();
    private List<String> contractObjects = new ArrayList<>();

    public String getDescription()
    {
        return description;
    }

    public void setDescription( String description )
    {
        this.description = description;
    }

    public List<Integer> getContractLabels()
    {
        return contractLabels;
    }

    /**
     * Passing null replaces the list with null, so a later getter returns null rather than an
     * empty list.
     */
    public void setContractLabels( List<Integer> contractLabels )
    {
        this.contractLabels = contractLabels;
    }

    public List<Integer> getDomenIds()
    {
        return domenIds;
    }

    public void setDomenIds( List<Integer> domenIds )
    {
        this.domenIds = domenIds;
    }

    public List<BGSAction> getActions()
    {
        return actions;
    }

    public void setActions( List<BGSAction> actions )
    {
        this.actions = actions;
    }

    public List<BGSActionGroup> getActionGroups()
    {
        return actionGroups;
    }

    public void setActionGroups( List<BGSActionGroup> actionGroups )
    {
        this.actionGroups = actionGroups;
    }

    public List<String> getPids()
    {
        return pids;
    }

    public void setPids( List<String> pids )
    {
        this.pids = pids;
    }

    public List<String> getContractObjects()
    {
        return contractObjects;
    }

    public void setContractObjects( List<String> contractObjects )
    {
        this.contractObjects = contractObjects;
    }
}
