/*
 * Describes a tariff option with its activation modes and its links to other options by id.
 * Through Tied it exposes the ids of the options it depends on and of those it conflicts with.
 * TariffOptionDao fills the title, comment, links and modes, while enable is left for the caller
 * to set.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Tied;

/**
 * Тарифная опция: режимы её активации; enable - договор может активировать её сейчас; требует опций
 * dependIds и несовместима с incompatibleIds.
 */
public class TariffOption
    extends IdTitle
    implements Tied
{
    /**
     * Defaults to empty text so a new option has a non-null comment.
     */
    private String comment = "";
    private boolean enable;
    /**
     * The three lists start empty so getters of a new object never return null; the setters
     * replace the list itself, so the getters return whatever list was last set, including null.
     */
    private List<TariffOptionActivateMode> activateModeList = new ArrayList<>();
    private List<Integer> dependIds = new ArrayList<>();
    private List<Integer> incompatibleIds = new ArrayList<>();

    public TariffOption()
    {
    }

    public TariffOption( String title )
    {
        // Uses id 0 for a not-yet-identified option; TariffOptionDao sets the real id right after
        // this constructor.
        super( 0, title );
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    public boolean isEnable()
    {
        return enable;
    }

    public void setEnable( boolean enable )
    {
        this.enable = enable;
    }

    public List<TariffOptionActivateMode> getActivateModeList()
    {
        return activateModeList;
    }

    public void setActivateModeList( List<TariffOptionActivateMode> activateModeList )
    {
        this.activateModeList = activateModeList;
    }

    @Override
    public List<Integer> getDependIds()
    {
        return dependIds;
    }

    public void setDependIds( List<Integer> dependIds )
    {
        this.dependIds = dependIds;
    }

    @Override
    public List<Integer> getIncompatibleIds()
    {
        return incompatibleIds;
    }

    public void setIncompatibleIds( List<Integer> incompatibleIds )
    {
        this.incompatibleIds = incompatibleIds;
    }
}
