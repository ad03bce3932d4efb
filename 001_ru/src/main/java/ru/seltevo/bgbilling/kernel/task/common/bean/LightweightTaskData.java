/*
 * Adds the period and timetable of a top-level scheduler task to DependentTask, plus the list of
 * tasks run as its package. Each timetable field is a long bit mask, so minutes 0 to 59 fit in one
 * value. The scheduler DAO reads and writes the masks as plain numbers, and the editor turns them
 * into text and back.
 */
package ru.seltevo.bgbilling.kernel.task.common.bean;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.Period;

/**
 * Задание планировщика: задача (модуль -2 - пакетное задание из dependentTasks), период действия
 * и расписание. Поля расписания - битовые маски значений: бит 0 - первое значение (месяц 1, день
 * месяца 1, понедельник, час 0, минута 0); 0 - любое значение.
 */
public class LightweightTaskData
    extends DependentTask
{
    private Period period;
    /**
     * Following the mask rule, months 1 and 3 set bits 0 and 2, giving 5.
     */
    private long month;
    private long day;
    private long dayOfWeek;
    private long hour;
    private long min;
    /**
     * Starts empty so the DAO can append package tasks without a null check. setDependentTasks may
     * replace it with null, and both clone and the DAO's update handle that.
     */
    private List<DependentTask> dependentTasks = new ArrayList<>();

    public LightweightTaskData()
    {
        // A new task's default priority is 5.
        setPriority( 5 );
    }

    public LightweightTaskData( int id, String title )
    {
        this();
        setId( id );
        setTitle( title );
    }

    public Period getPeriod()
    {
        return period;
    }

    public void setPeriod( Period period )
    {
        this.period = period;
    }

    public long getMonth()
    {
        return month;
    }

    public void setMonth( long month )
    {
        this.month = month;
    }

    public long getDay()
    {
        return day;
    }

    public void setDay( long day )
    {
        this.day = day;
    }

    public long getDayOfWeek()
    {
        return dayOfWeek;
    }

    public void setDayOfWeek( long dayOfWeek )
    {
        this.dayOfWeek = dayOfWeek;
    }

    public long getHour()
    {
        return hour;
    }

    public void setHour( long hour )
    {
        this.hour = hour;
    }

    public long getMin()
    {
        return min;
    }

    public void setMin( long min )
    {
        this.min = min;
    }

    public List<DependentTask> getDependentTasks()
    {
        return dependentTasks;
    }

    public void setDependentTasks( List<DependentTask> dependentTasks )
    {
        this.dependentTasks = dependentTasks;
    }

    /**
     * Копия с копиями задач пакета.
     */
    @Override
    public LightweightTaskData clone()
    {
        // Object.clone leaves the copy sharing this list and the Period. The list is replaced so
        // that changing package tasks in the copy leaves the original alone, and a null list
        // becomes an empty one in the copy.
        LightweightTaskData result = (LightweightTaskData)super.clone();
        result.dependentTasks = new ArrayList<>();
        if( dependentTasks != null )
        {
            for( DependentTask task : dependentTasks )
            {
                result.dependentTasks.add( task.clone() );
            }
        }
        return result;
    }
}
