package seltevo.billing.server.task;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.w3c.dom.Document;

import seltevo.billing.server.ServerTestBase;

public class TaskSchedulerTest extends ServerTestBase {

    @Test
    public void tasksStartAtTheMinutesTheirRowsHoldAndReloadOnChange() throws Exception {
        int key = (int) (System.nanoTime() % 1000000000);
        CountDownLatch latch = new CountDownLatch(1);
        BlockingTask.latches.put(key, latch);
        String comment = "p" + System.nanoTime();
        // 01.01.2001 is a Monday (dw 1)
        String[] row = {"class_id", BlockingTask.class.getName(), "comment", comment, "params", "id=" + key, "module_id", "0",
            "status", "1", "date1", "01.01.2001", "date2", "01.01.2001", "mm", "1", "dm", "1", "dw", "1", "hh", "4", "min", "15"};
        String[] fields = java.util.Arrays.copyOf(new String[]{"id", "new"}, 2 + row.length);
        System.arraycopy(row, 0, fields, 2, row.length);
        ok(call("admin", "UpdateScheduledTask", fields));
        String id = text(call("admin", "ShowScheduledTask", "id", "0"), "/data/table/data/item[@f2='" + comment + "']/@f0");
        try {
            TaskScheduler.getInstance().runDue(new GregorianCalendar(2001, Calendar.JANUARY, 1, 4, 16));
            TaskScheduler.getInstance().runDue(new GregorianCalendar(2001, Calendar.JANUARY, 2, 4, 15));
            assertEquals(null, BlockingTask.runs.get(key));

            TaskScheduler.getInstance().runDue(new GregorianCalendar(2001, Calendar.JANUARY, 1, 4, 15));
            for (int i = 0; i < 50 && BlockingTask.runs.get(key) == null; i++) {
                Thread.sleep(100);
            }
            Document current = ok(call("admin", "ShowCurrentTasks"));
            assertEquals("blocking " + key + "|1", text(current, "/data/periodic_table/data/row[@id='" + id + "']/@description")
                + "|" + text(current, "/data/periodic_table/data/row[@id='" + id + "']/@amount"));

            // an edit reloads the schedule: the task now runs at 4:16, and off it runs no more
            row[row.length - 1] = "16";
            fields[1] = id;
            System.arraycopy(row, 0, fields, 2, row.length);
            ok(call("admin", "UpdateScheduledTask", fields));
            TaskScheduler.getInstance().runDue(new GregorianCalendar(2001, Calendar.JANUARY, 1, 4, 16));
            Thread.sleep(300);
            assertEquals(Integer.valueOf(2), BlockingTask.runs.get(key));
            row[9] = "0";
            System.arraycopy(row, 0, fields, 2, row.length);
            ok(call("admin", "UpdateScheduledTask", fields));
            TaskScheduler.getInstance().runDue(new GregorianCalendar(2001, Calendar.JANUARY, 1, 4, 16));
            Thread.sleep(300);
            assertEquals(Integer.valueOf(2), BlockingTask.runs.get(key));
        } finally {
            latch.countDown();
        }
        Thread.sleep(300);
        assertEquals(null, text(ok(call("admin", "ShowCurrentTasks")), "/data/periodic_table/data/row[@id='" + id + "']/@id"));
    }
}
