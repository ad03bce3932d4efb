package ru.seltevo.bgbilling.kernel.module.common.bean;

import java.io.Serializable;

/**
 * Действие из справочника действий: код модуля ("0" - ядро, "&lt;id&gt;" - модуль, "p&lt;UID&gt;" - плагин)
 * и код действия в его файле actions/&lt;имя&gt;.xml.
 */
public class BGSAction
    implements Serializable
{
    public String mid;
    public int actionID;

    public BGSAction()
    {
    }

    public BGSAction( String mid, int actionID )
    {
        this.mid = mid;
        this.actionID = actionID;
    }
}
