/*
 * Exercises the admin actions for scheduled tasks: editing rows of scheduled_tasks, listing and
 * showing them, running one at once, and inspecting the live queue of running and waiting tasks.
 * Schedule fields are stored as bit masks and shown again as lists, and the first tests trace both
 * directions. The queue tests use BlockingTask's static latches and runs maps, keyed by a random
 * int. blockTheQueue occupies the queue with one task so that a second one waits. Each such test
 * counts the latch down in finally. CommentUpdater serves as a real task class that the server
 * runs.
 */
package seltevo.billing.server.admin.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.w3c.dom.Document;

import seltevo.billing.server.ServerTestBase;
import seltevo.billing.server.admin.bean.CommentUpdater;
import seltevo.billing.server.task.BlockingTask;
import seltevo.billing.server.task.bean.RunTaskBean;
import seltevo.billing.server.task.bean.RunTaskDataManager;

public class ScheduledTaskActionsTest extends ServerTestBase {
    /**
     * The title the task lists give CommentUpdater.
     */
    private static final String COMMENTS = "Обновление комментариев договоров по шаблону (параметр id - код шаблона)";

    /** a new task row of module "0"; its id */
    static String addTask(String cls, String comment, String params) throws Exception {
        // The id comes back as text, the form the actions' id parameter takes.
        return "" + sql("INSERT INTO scheduled_tasks SET class=?, comment=?, params=?, module_id='0'", cls, comment, params);
    }

    @Test
    public void updateScheduledTaskSavesANewTaskAndAnEdit() throws Exception {
        String comment = "s" + System.nanoTime();
        // enabled but ended long ago, so that no later server on the database runs it
        ok(call("admin", "UpdateScheduledTask", "id", "new", "class_id", CommentUpdater.class.getName(), "comment", comment,
            "params", "id=5", "module_id", "0", "min", "0,30", "hh", "3", "dm", "2", "dw", "1,7", "mm", "12", "date1", "01.02.2020",
            "date2", "31.12.2020", "status", "1", "prior", "2"));
        String row = "SELECT CONCAT_WS('|', mm, dm, dw, hh, min, date1, date2, status, class, module_id, prior, params) FROM scheduled_tasks WHERE comment=?";
        // Each schedule list becomes a mask with one bit per value. Month 12 sets bit 11 (2048),
        // day 2 sets bit 1 (2), weekdays 1 and 7 set bits 0 and 6 (65), hour 3 sets bit 3 (8), and
        // minutes 0 and 30 set bits 0 and 30 (1073741825); dates are stored in ISO form.
        assertEquals("2048|2|65|8|1073741825|2020-02-01|2020-12-31|1|" + CommentUpdater.class.getName() + "|0|2|id=5", select(row, comment));

        String id = select("SELECT id FROM scheduled_tasks WHERE comment=?", comment);
        // The edit sends no dates, status or prior, and an empty hh.
        ok(call("admin", "UpdateScheduledTask", "id", id, "class_id", CommentUpdater.class.getName(), "comment", comment,
            "min", "15", "hh", "", "module_id", "0", "params", ""));
        // CONCAT_WS skips NULL, so the shorter string shows both dates cleared; the other masks
        // drop to 0, minute 15 gives 32768, status falls to 0 and prior to 1.
        assertEquals("0|0|0|0|32768|0|" + CommentUpdater.class.getName() + "|0|1|", select(row, comment));
    }

    @Test
    public void showScheduledTaskListsTheRowsOfAModuleReadably() throws Exception {
        String comment = "s" + System.nanoTime();
        // The masks traced above are inserted directly, so the list has to decode them.
        String id = "" + sql("INSERT INTO scheduled_tasks SET class=?, comment=?, module_id='0', mm=2048, dw=65, hh=8, min=1073741825,"
            + " status=1, prior=2, date1='2020-02-01', date2='2020-12-31'", CommentUpdater.class.getName(), comment);
        Document list = ok(call("admin", "ShowScheduledTask", "id", "0"));
        String item = "/data/table/data/item[@f0='" + id + "']";
        assertEquals(COMMENTS, text(list, item + "/@f1"));
        StringBuilder fields = new StringBuilder(text(list, item + "/@f2"));
        // f3 is skipped; f4 to f11 hold the month, day, weekday, hour and minute lists, then
        // module, status and priority.
        for (int f = 4; f <= 11; f++) {
            fields.append("|").append(text(list, item + "/@f" + f));
        }
        // The unset day mask shows as an empty field, module '0' as 'Ядро', status 1 as 'работает'
        // and prior 2 as 'максимальный'.
        assertEquals(comment + "|12||1,7|3|0,30|Ядро|работает|максимальный", fields.toString());
        // Listing module 1 must not include this module-0 task.
        assertNull(text(call("admin", "ShowScheduledTask", "id", "1"), item + "/@f0"));
    }

    @Test
    public void scheduledTaskInfoShowsTheRowAndFindsItsModule() throws Exception {
        String comment = "s" + System.nanoTime();
        String id = "" + sql("INSERT INTO scheduled_tasks SET class=?, comment=?, params=?, min=1073741825, status=1, date1='2020-02-01'",
            CommentUpdater.class.getName(), comment, "id=5\r\nmid=7\r\nflag\r\nx=");
        Document info = ok(call("admin", "GetScheduledTaskInfo", "id", id));
        assertEquals(CommentUpdater.class.getName(), text(info, "/data/task/@class_id"));
        // Mask 1073741825 reads back as '0,30', the ISO date as dd.MM.yyyy, and the unset date2 as
        // empty.
        assertEquals("0,30|01.02.2020||1|" + comment + "|7", text(info, "/data/task/@min") + "|" + text(info, "/data/task/@date1")
            + "|" + text(info, "/data/task/@date2") + "|" + text(info, "/data/task/@status") + "|" + text(info, "/data/task/@comment")
            + "|" + text(info, "/data/task/@module_id"));
        assertEquals("id=5|mid=7|flag", text(info, "/data/task/params/row[1]") + "|" + text(info, "/data/task/params/row[2]") + "|"
            + text(info, "/data/task/params/row[3]"));
        // With no mid line in params, the module id falls back to 0.
        sql("UPDATE scheduled_tasks SET params='' WHERE id=?", id);
        assertEquals("0", text(call("admin", "GetScheduledTaskInfo", "id", id), "/data/task/@module_id"));
    }

    @Test
    public void scheduledTasksForModuleListTheKnownTaskClasses() throws Exception {
        assertEquals(COMMENTS, text(ok(call("admin", "GetScheduledTasksForModule", "module_id", "0")),
            "/data/list/item[@id='" + CommentUpdater.class.getName() + "']/@title"));
        // A module without task classes gets no list element.
        assertNull(text(ok(call("admin", "GetScheduledTasksForModule", "module_id", "p999")), "/data/list"));
    }

    @Test
    public void runScheduledTaskQueuesTheTaskAndTheServerRunsIt() throws Exception {
        String title = "c" + System.nanoTime();
        // The pattern fills in the contract title and parameters 7 and 8; only 7 is set, so 8 adds
        // nothing to the expected comment.
        int pattern = sql("INSERT INTO contract_comment_patterns (title, pat) VALUES (?, ?)", "p", "${title}: ${param:7}${param:8}!");
        int cid = sql("INSERT INTO contract (title, comment_pattern_id) VALUES (?, ?)", title, pattern);
        // The '$1' in the value must come out in the comment as literal text.
        sql("INSERT INTO contract_parameter_type_1 (cid, pid, val) VALUES (?, 7, ?)", cid, "Иванов $1");
        String id = addTask(CommentUpdater.class.getName(), title, "id=" + pattern);
        assertTrue(text(ok(call("admin", "RunScheduledTask", "id", id)), "/data/@msg").contains("поставлено на выполнение"));

        String comment = null;
        // The server runs the task on its own thread, so the comment is polled up to 50 times at
        // 100 ms, about five seconds.
        for (int i = 0; i < 50 && !(title + ": Иванов $1!").equals(comment); i++) {
            Thread.sleep(100);
            comment = select("SELECT comment FROM contract WHERE id=?", cid);
        }
        assertEquals(title + ": Иванов $1!", comment);
        // No id gives the error status; a row naming a class that does not exist is answered with
        // a message rather than ok.
        assertEquals("error", status(call("admin", "RunScheduledTask")));
        assertEquals("message", status(call("admin", "RunScheduledTask", "id", addTask("no.such.Task", "n" + System.nanoTime(), ""))));
    }

    /** queues a blocking task of the key and one of key + 1 behind it; returns when the first runs */
    private static void blockTheQueue(int key) throws Exception {
        // Registered before either task is queued, so it exists for the task given id=key and for
        // the countDown in the callers' finally blocks.
        BlockingTask.latches.put(key, new CountDownLatch(1));
        ok(call("admin", "RunScheduledTask", "id", addTask(BlockingTask.class.getName(), "b" + System.nanoTime(), "id=" + key)));
        ok(call("admin", "RunScheduledTask", "id", addTask(BlockingTask.class.getName(), "b" + System.nanoTime(), "id=" + (key + 1))));
        // Polls up to 50 times at 100 ms for BlockingTask.runs to record the first key.
        for (int i = 0; i < 50 && BlockingTask.runs.get(key) == null; i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void currentTasksShowTheQueueAndThePeriodicRuns() throws Exception {
        // A fresh key per test keeps its entries in the static maps apart from those of other
        // tests.
        int key = (int) (System.nanoTime() % 1000000000);
        try {
            blockTheQueue(key);
            // Registers a periodic run under the same key, which ShowCurrentTasks lists in
            // periodic_table with amount 1.
            new RunTaskDataManager(null).runPeriodic(key, new BlockingTask(key), Thread.NORM_PRIORITY);
            Document current = ok(call("admin", "ShowCurrentTasks"));
            assertEquals("Выполняется", text(current, "/data/queue_table/data/row[@description='blocking " + key + "']/@status"));
            String waiting = "/data/queue_table/data/row[@description='blocking " + (key + 1) + "']";
            // The second task has not started, so its start time shows as '-'.
            assertEquals("В очереди|-", text(current, waiting + "/@status") + "|" + text(current, waiting + "/@startTime"));
            assertEquals("blocking " + key + "|1", text(current, "/data/periodic_table/data/row[@id='" + key + "']/@description")
                + "|" + text(current, "/data/periodic_table/data/row[@id='" + key + "']/@amount"));
            // run_count covers at least the two blocking tasks queued above.
            assertTrue(Integer.parseInt(text(ok(call("admin", "ShowScheduledTask")), "/data/table/@run_count")) >= 2);
        } finally {
            // Releases the latch under the key even when an assertion above fails, so the blocking
            // task is not left waiting on it.
            BlockingTask.latches.get(key).countDown();
        }
    }

    @Test
    public void deleteCurrentScheduledTaskRemovesAWaitingTask() throws Exception {
        int key = (int) (System.nanoTime() % 1000000000);
        try {
            blockTheQueue(key);
            int waiting = -1;
            for (RunTaskBean bean : new RunTaskDataManager(null).getTasks()) {
                // Keeps the id of the task described as 'blocking key+1', the one still waiting;
                // -1 stays if none matches.
                waiting = bean.getDescription().equals("blocking " + (key + 1)) ? bean.getId() : waiting;
            }
            ok(call("admin", "DeleteCurrentScheduledTask", "id", "" + waiting));
            for (RunTaskBean bean : new RunTaskDataManager(null).getTasks()) {
                assertTrue(bean.getId() != waiting);
            }
            // Without an id the request gets the error status.
            assertEquals("error", status(call("admin", "DeleteCurrentScheduledTask")));
        } finally {
            BlockingTask.latches.get(key).countDown();
        }
        // Once released, the queue moves on; 300 ms later the removed task has still not run.
        Thread.sleep(300);
        assertNull(BlockingTask.runs.get(key + 1));
    }

    @Test
    public void shellTaskAddQueuesATaskThatShellTaskGetHandsOutOnce() throws Exception {
        String task = "t" + System.nanoTime();
        ok(call("admin", "ShellTaskAdd", "task", task, "user_id", "1"));
        // The first ShellTaskGet hands out the queued task, and the second finds none.
        assertEquals(task, text(ok(call("admin", "ShellTaskGet")), "/data/@task"));
        assertNull(text(ok(call("admin", "ShellTaskGet")), "/data/@task"));
        // Without user_id ShellTaskAdd fails.
        assertEquals("error", status(call("admin", "ShellTaskAdd", "task", task)));
    }

    @Test
    public void commandPutIsReadOnceByGet() throws Exception {
        String value = "v" + System.nanoTime();
        ok(call("admin", "Command", "command", "put", "value", value));
        // A value that was put is read back once; the next get finds none.
        assertEquals(value, text(ok(call("admin", "Command", "command", "get")), "/data/@value"));
        assertNull(text(ok(call("admin", "Command", "command", "get")), "/data/@value"));
    }
}
