/*
 * Describes one recording of a user's actions: whose actions, when recording started and ended,
 * and the distinct actions captured, with id and title inherited from IdTitle.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.common.bean;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import ru.seltevo.common.model.IdTitle;

/**
 * Запись действий пользователя: с начала записи до её окончания (null - запись идёт).
 */
public class RequestRecordLog
    extends IdTitle
{
    private int userId;
    private Date startRecordingTime;
    private Date endRecordingTime;
    /**
     * LinkedHashSet keeps actions in first-seen order and drops duplicates as RecordAction.equals
     * defines them. setActions replaces it with whatever set is passed, including null.
     */
    private Set<RecordAction> actions = new LinkedHashSet<>();

    public int getUserId()
    {
        return userId;
    }

    public void setUserId( int userId )
    {
        this.userId = userId;
    }

    /**
     * The getters and setters hand out and keep the Date objects themselves, so changing a
     * returned Date changes this record.
     */
    public Date getStartRecordingTime()
    {
        return startRecordingTime;
    }

    public void setStartRecordingTime( Date startRecordingTime )
    {
        this.startRecordingTime = startRecordingTime;
    }

    public Date getEndRecordingTime()
    {
        return endRecordingTime;
    }

    public void setEndRecordingTime( Date endRecordingTime )
    {
        this.endRecordingTime = endRecordingTime;
    }

    public Set<RecordAction> getActions()
    {
        return actions;
    }

    public void setActions( Set<RecordAction> actions )
    {
        this.actions = actions;
    }
}
