/*
 * Holds one runnable task entry: the class to run with its parameters, the module or plugin it
 * belongs to, a comment, an on/off state and a priority. The scheduler DAO fills it from a
 * scheduled_task row, and LightweightTaskData extends it with a schedule. The same fields
 * therefore describe both a top-level task and each task inside a package.
 */
package ru.seltevo.bgbilling.kernel.task.common.bean;

import java.io.Serializable;

/**
 * Задача пакетного задания: класс с параметрами, модуль, состояние и приоритет (0 - приоритет задания).
 */
public class DependentTask
    implements Serializable, Cloneable
{
    private int id;
    private String title;
    private String className;
    private String params;
    private int moduleId;
    private boolean plugin;
    /**
     * Not read from or written to the table by the DAO; the scheduler service fills it from the
     * module id when listing tasks.
     */
    private String moduleName;
    private String comment;
    /**
     * New tasks start enabled.
     */
    private TaskStatus taskStatus = TaskStatus.ENABLE;
    /**
     * Stays 0 unless set; LightweightTaskData raises the default to 5.
     */
    private int priority;

    public int getId()
    {
        return id;
    }

    public void setId( int id )
    {
        this.id = id;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTitle( String title )
    {
        this.title = title;
    }

    public String getClassName()
    {
        return className;
    }

    public void setClassName( String className )
    {
        this.className = className;
    }

    public String getParams()
    {
        return params;
    }

    public void setParams( String params )
    {
        this.params = params;
    }

    public int getModuleId()
    {
        return moduleId;
    }

    public void setModuleId( int moduleId )
    {
        this.moduleId = moduleId;
    }

    public boolean isPlugin()
    {
        return plugin;
    }

    public void setPlugin( boolean plugin )
    {
        this.plugin = plugin;
    }

    public String getModuleName()
    {
        return moduleName;
    }

    public void setModuleName( String moduleName )
    {
        this.moduleName = moduleName;
    }

    public String getComment()
    {
        return comment;
    }

    public void setComment( String comment )
    {
        this.comment = comment;
    }

    public TaskStatus getTaskStatus()
    {
        return taskStatus;
    }

    public void setTaskStatus( TaskStatus taskStatus )
    {
        this.taskStatus = taskStatus;
    }

    public int getPriority()
    {
        return priority;
    }

    public void setPriority( int priority )
    {
        this.priority = priority;
    }

    /**
     * All fields are primitives, Strings or an enum constant, so the field-by-field copy of
     * Object.clone already gives an independent copy. The exception cannot occur because the class
     * implements Cloneable.
     */
    @Override
    public DependentTask clone()
    {
        try
        {
            return (DependentTask)super.clone();
        }
        catch( CloneNotSupportedException e )
        {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Сохранённые задачи равны по коду, несохранённые - только сами себе.
     */
    @Override
    public boolean equals( Object obj )
    {
        // Uses instanceof, so a LightweightTaskData with the same positive id equals a
        // DependentTask.
        return obj == this || (obj instanceof DependentTask && id > 0 && ((DependentTask)obj).id == id);
    }

    @Override
    public int hashCode()
    {
        // Equal tasks always share an id, so the id is a consistent hash; unsaved tasks all hash
        // to 0 yet stay unequal.
        return id;
    }

    @Override
    public String toString()
    {
        // Returns the title alone, so anything rendering the object through toString shows just
        // the title, or null for an untitled task.
        return title;
    }
}
