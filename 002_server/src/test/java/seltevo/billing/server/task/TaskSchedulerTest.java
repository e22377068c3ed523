/*
 * Drives TaskScheduler with fixed calendar times and counts the runs of BlockingTask by the key
 * passed in its params. Task rows are either inserted directly, which needs an explicit reload, or
 * edited through the admin UpdateScheduledTask call, which reloads the schedule by itself. Runs
 * land asynchronously, so counts are read only after waiting.
 */
package seltevo.billing.server.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Calendar;
import java.util.GregorianCalendar;

import org.junit.Test;

import seltevo.billing.server.ServerTestBase;

public class TaskSchedulerTest extends ServerTestBase {

    private static void runDue(int year, int month, int day, int hour, int minute) throws Exception {
        // GregorianCalendar months are zero-based, hence the Calendar constants at the call sites.
        TaskScheduler.getInstance().runDue(new GregorianCalendar(year, month, day, hour, minute));
    }

    /** the count of runs of the key, once they have settled */
    private static Integer runs(int key) throws Exception {
        // Polls up to 50 × 100 ms for a first run, then waits 200 ms more so any extra runs are
        // counted too.
        for (int i = 0; i < 50 && BlockingTask.runs.get(key) == null; i++) {
            Thread.sleep(100);
        }
        Thread.sleep(200);
        return BlockingTask.runs.get(key);
    }

    @Test
    public void aTaskRunsOnlyWithinItsDatesWhenEveryMaskHolds() throws Exception {
        // A per-test key keeps this test's entries in the shared static runs map apart from other
        // tests.
        int key = (int) (System.nanoTime() % 1000000000);
        // January, day 1, Monday, 4:15 from 01.01.2001 to 31.12.2002; 01.01.2001 is a Monday
        sql("INSERT INTO scheduled_tasks SET class=?, params=?, comment=?, module_id='0', status=1, date1='2001-01-01',"
            + " date2='2002-12-31', mm=1, dm=1, dw=1, hh=?, min=?", BlockingTask.class.getName(), "id=" + key, "p" + key, 1L << 4, 1L << 15);
        // The row was written straight to the table, so the scheduler must reload to see it.
        TaskScheduler.getInstance().reload();
        // Each call fails exactly one condition: minute, hour, weekday (2002-01-01 is a Tuesday),
        // day of month, month, and the date range (2007-01-01 is a Monday, but after date2).
        runDue(2001, Calendar.JANUARY, 1, 4, 16);
        runDue(2001, Calendar.JANUARY, 1, 5, 15);
        runDue(2002, Calendar.JANUARY, 1, 4, 15);
        runDue(2001, Calendar.JANUARY, 8, 4, 15);
        runDue(2001, Calendar.OCTOBER, 1, 4, 15);
        runDue(2007, Calendar.JANUARY, 1, 4, 15);
        Thread.sleep(200);
        assertNull(BlockingTask.runs.get(key));

        runDue(2001, Calendar.JANUARY, 1, 4, 15);
        assertEquals(Integer.valueOf(1), runs(key));
    }

    @Test
    public void anEditOfTheScheduleReloadsIt() throws Exception {
        int key = (int) (System.nanoTime() % 1000000000);
        String comment = "p" + System.nanoTime();
        String[] fields = {"id", "new", "class_id", BlockingTask.class.getName(), "comment", comment, "params", "id=" + key,
            "module_id", "0", "status", "1", "date1", "01.01.2001", "date2", "01.01.2001", "min", "15"};
        ok(call("admin", "UpdateScheduledTask", fields));
        runDue(2001, Calendar.JANUARY, 1, 4, 15);
        assertEquals(Integer.valueOf(1), runs(key));

        // Replaces "new" with the saved id, so the next calls edit the same task instead of adding
        // another.
        fields[1] = select("SELECT id FROM scheduled_tasks WHERE comment=?", comment);
        fields[fields.length - 1] = "16";
        ok(call("admin", "UpdateScheduledTask", fields));
        runDue(2001, Calendar.JANUARY, 1, 4, 15);
        runDue(2001, Calendar.JANUARY, 1, 4, 16);
        Thread.sleep(300);
        assertEquals(Integer.valueOf(2), BlockingTask.runs.get(key));

        // Index 11 is the status value. Setting it to 0 must stop the task even at its due minute.
        fields[11] = "0";
        ok(call("admin", "UpdateScheduledTask", fields));
        runDue(2001, Calendar.JANUARY, 1, 4, 16);
        Thread.sleep(300);
        assertEquals(Integer.valueOf(2), BlockingTask.runs.get(key));
    }
}
