/*
 * Checks JobScheduler.isDue for one task at a fixed Monday, 03:30. A new task with no restrictions
 * is due. Each schedule mask is a bit set with one bit per value, and the task stays due only
 * while every set mask includes the current time. A period that ends before the day makes it not
 * due, and so does the DISABLE status. Each restriction is cleared again before the next one is
 * checked.
 */
package ru.seltevo.oss.kernel.job.server;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.jupiter.api.Test;

import ru.seltevo.bgbilling.kernel.task.common.bean.LightweightTaskData;
import ru.seltevo.bgbilling.kernel.task.common.bean.TaskStatus;
import ru.seltevo.common.model.Period;

/**
 * When a scheduler task is due: its status, period and schedule masks.
 */
public class JobSchedulerTest
{
    @Test
    void dueByMasksPeriodAndStatus()
    {
        // Monday 2026-12-14 03:30
        Calendar time = new GregorianCalendar( 2026, Calendar.DECEMBER, 14, 3, 30 );
        LightweightTaskData task = new LightweightTaskData( 1, "t" );
        // A freshly built task, with no masks, period or status set, is due.
        assertTrue( JobScheduler.isDue( task, time ) );

        // Hour 3 sets bit 3 and minute 30 sets bit 30. Month bit 11 is Calendar.DECEMBER, and day
        // bit 13 stands for the 14th, since days count from bit 0.
        task.setHour( 1L << 3 );
        task.setMin( 1L << 30 );
        // Bit 0 matches Monday, while bit 6 in the next check does not.
        task.setDayOfWeek( 1L );
        task.setMonth( 1L << 11 );
        task.setDay( 1L << 13 );
        assertTrue( JobScheduler.isDue( task, time ) );
        task.setDayOfWeek( 1L << 6 );
        assertFalse( JobScheduler.isDue( task, time ) );
        // A weekday mask of 0 sets no restriction, since the checks that follow still expect the
        // task to be due.
        task.setDayOfWeek( 0 );

        // Both period ends fall at midnight of the 14th, yet 03:30 that day still counts, so the
        // end day is taken whole.
        task.setPeriod( new Period( new GregorianCalendar( 2026, Calendar.DECEMBER, 14 ).getTime(), new GregorianCalendar( 2026, Calendar.DECEMBER, 14 ).getTime() ) );
        assertTrue( JobScheduler.isDue( task, time ) );
        // A null start with an end on the 13th excludes the 14th.
        task.setPeriod( new Period( null, new GregorianCalendar( 2026, Calendar.DECEMBER, 13 ).getTime() ) );
        assertFalse( JobScheduler.isDue( task, time ) );
        task.setPeriod( null );

        task.setTaskStatus( TaskStatus.DISABLE );
        assertFalse( JobScheduler.isDue( task, time ) );
    }
}
