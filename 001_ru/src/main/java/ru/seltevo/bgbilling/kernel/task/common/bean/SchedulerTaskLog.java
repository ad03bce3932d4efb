/*
 * Records one run of a task: its id, its title at run time, and the start and finish moments in
 * milliseconds, as stored in scheduled_task_log by the DAO.
 */
package ru.seltevo.bgbilling.kernel.task.common.bean;

import java.io.Serializable;

/**
 * Запуск задания: время начала и окончания (мс).
 */
public class SchedulerTaskLog
    implements Serializable
{
    private int taskId;
    private String taskTitle;
    private long startTime;
    private long finishTime;

    public int getTaskId()
    {
        return taskId;
    }

    public void setTaskId( int taskId )
    {
        this.taskId = taskId;
    }

    public String getTaskTitle()
    {
        return taskTitle;
    }

    public void setTaskTitle( String taskTitle )
    {
        this.taskTitle = taskTitle;
    }

    public long getStartTime()
    {
        return startTime;
    }

    public void setStartTime( long startTime )
    {
        this.startTime = startTime;
    }

    public long getFinishTime()
    {
        return finishTime;
    }

    public void setFinishTime( long finishTime )
    {
        this.finishTime = finishTime;
    }

    /**
     * Milliseconds between start and finish; a run from 1000 to 4500 gives 3500.
     */
    public long getDuration()
    {
        return finishTime - startTime;
    }
}
