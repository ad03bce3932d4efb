/*
 * Maps the on/off state of a scheduler task to the integer kept in the status column and to the
 * label shown in the editor's combo box.
 */
package ru.seltevo.bgbilling.kernel.task.common.bean;

/**
 * Состояние задачи планировщика.
 */
public enum TaskStatus
{
    DISABLE( 0, "выключена" ),
    ENABLE( 1, "включена" );

    private final int status;
    private final String statusTitle;

    TaskStatus( int status, String statusTitle )
    {
        this.status = status;
        this.statusTitle = statusTitle;
    }

    public int getStatus()
    {
        return status;
    }

    public String getStatusTitle()
    {
        return statusTitle;
    }

    public static TaskStatus valueOf( int status )
    {
        // Only 1 means ENABLE; 0, negatives and any other number give DISABLE.
        return status == 1 ? ENABLE : DISABLE;
    }

    @Override
    public String toString()
    {
        return statusTitle;
    }
}
