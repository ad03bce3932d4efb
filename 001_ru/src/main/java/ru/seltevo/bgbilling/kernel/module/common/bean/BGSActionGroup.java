/*
 * List item holding a group's actions in a mutable list that starts empty and is returned and
 * replaced by reference, never copied.
 */
package ru.seltevo.bgbilling.kernel.module.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.ListItem;

/**
 * Группа действий: её можно включить в набор прав целиком.
 */
public class BGSActionGroup
    extends ListItem
{
    private List<BGSAction> actions = new ArrayList<>();

    public List<BGSAction> getActions()
    {
        return actions;
    }

    public void setActions( List<BGSAction> actions )
    {
        this.actions = actions;
    }
}
