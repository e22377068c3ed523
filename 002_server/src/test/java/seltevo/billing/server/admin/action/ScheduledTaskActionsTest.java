package seltevo.billing.server.admin.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;

import org.junit.Test;
import org.w3c.dom.Document;

import seltevo.billing.server.ServerTestBase;
import seltevo.billing.server.admin.bean.CommentUpdater;
import seltevo.billing.server.task.BlockingTask;

public class ScheduledTaskActionsTest extends ServerTestBase {

    /** a new task row of module "0"; its id, found by the unique comment */
    static String addTask(String cls, String comment, String params, String... more) throws Exception {
        String[] fields = {"id", "new", "class_id", cls, "comment", comment, "params", params, "module_id", "0"};
        String[] all = java.util.Arrays.copyOf(fields, fields.length + more.length);
        System.arraycopy(more, 0, all, fields.length, more.length);
        ok(call("admin", "UpdateScheduledTask", all));
        return text(call("admin", "ShowScheduledTask", "id", "0"), "/data/table/data/item[@f2='" + comment + "']/@f0");
    }

    @Test
    public void scheduleIsSavedShownAndEdited() throws Exception {
        String comment = "s" + System.nanoTime();
        // enabled but ended long ago, so that no later server on the database runs it
        String id = addTask(CommentUpdater.class.getName(), comment, "id=5\r\nmid", "min", "0,30", "hh", "3", "dw", "1,7",
            "mm", "12", "date1", "01.02.2020", "date2", "31.12.2020", "status", "1", "prior", "2");
        Document list = ok(call("admin", "ShowScheduledTask", "id", "0"));
        String item = "/data/table/data/item[@f0='" + id + "']";
        assertEquals("Обновление комментариев договоров по шаблону (параметр id - код шаблона)", text(list, item + "/@f1"));
        assertEquals("12|1,7|3|0,30|Ядро|работает|максимальный", text(list, item + "/@f4") + "|" + text(list, item + "/@f6") + "|"
            + text(list, item + "/@f7") + "|" + text(list, item + "/@f8") + "|" + text(list, item + "/@f9") + "|"
            + text(list, item + "/@f10") + "|" + text(list, item + "/@f11"));

        Document info = ok(call("admin", "GetScheduledTaskInfo", "id", id));
        assertEquals(CommentUpdater.class.getName(), text(info, "/data/task/@class_id"));
        assertEquals("0,30|01.02.2020|id=5|mid", text(info, "/data/task/@min") + "|" + text(info, "/data/task/@date1") + "|"
            + text(info, "/data/task/params/row[1]") + "|" + text(info, "/data/task/params/row[2]"));

        ok(call("admin", "UpdateScheduledTask", "id", id, "class_id", CommentUpdater.class.getName(), "comment", comment,
            "min", "15", "hh", "", "module_id", "0", "params", ""));
        info = ok(call("admin", "GetScheduledTaskInfo", "id", id));
        assertEquals("15||0", text(info, "/data/task/@min") + "|" + text(info, "/data/task/@hh") + "|" + text(info, "/data/task/@status"));

        assertEquals("Обновление комментариев договоров по шаблону (параметр id - код шаблона)", text(
            ok(call("admin", "GetScheduledTasksForModule", "module_id", "0")), "/data/list/item[@id='" + CommentUpdater.class.getName() + "']/@title"));
        assertEquals(null, text(ok(call("admin", "GetScheduledTasksForModule", "module_id", "p999")), "/data/list"));
    }

    @Test
    public void runScheduledTaskQueuesTheTaskAndTheServerRunsIt() throws Exception {
        String title = "c" + System.nanoTime();
        int pattern = sql("INSERT INTO contract_comment_patterns (title, pat) VALUES (?, ?)", "p", "${title}: ${param:7}${param:8}!");
        int cid = sql("INSERT INTO contract (title, comment_pattern_id) VALUES (?, ?)", title, pattern);
        sql("INSERT INTO contract_parameter_type_1 (cid, pid, val) VALUES (?, 7, ?)", cid, "Иванов $1");
        String id = addTask(CommentUpdater.class.getName(), title, "id=" + pattern);
        assertTrue(text(ok(call("admin", "RunScheduledTask", "id", id)), "/data/@msg").contains("поставлено на выполнение"));

        String comment = null;
        for (int i = 0; i < 50 && !(title + ": Иванов $1!").equals(comment); i++) {
            Thread.sleep(100);
            comment = select("SELECT comment FROM contract WHERE id=?", cid);
        }
        assertEquals(title + ": Иванов $1!", comment);
        assertEquals("error", status(call("admin", "RunScheduledTask")));
        assertEquals("message", status(call("admin", "RunScheduledTask", "id", addTask("no.such.Task", "n" + System.nanoTime(), ""))));
    }

    @Test
    public void currentTasksShowTheQueueAndAWaitingTaskCanBeDeleted() throws Exception {
        int key = (int) (System.nanoTime() % 1000000000);
        CountDownLatch latch = new CountDownLatch(1);
        BlockingTask.latches.put(key, latch);
        String first = addTask(BlockingTask.class.getName(), "b" + System.nanoTime(), "id=" + key);
        String second = addTask(BlockingTask.class.getName(), "b" + System.nanoTime(), "id=" + (key + 1));
        try {
            ok(call("admin", "RunScheduledTask", "id", first));
            ok(call("admin", "RunScheduledTask", "id", second));
            for (int i = 0; i < 50 && BlockingTask.runs.get(key) == null; i++) {
                Thread.sleep(100);
            }
            Document current = ok(call("admin", "ShowCurrentTasks"));
            assertEquals("Выполняется", text(current, "/data/queue_table/data/row[@description='blocking " + key + "']/@status"));
            String waiting = "/data/queue_table/data/row[@description='blocking " + (key + 1) + "']";
            assertEquals("В очереди|-", text(current, waiting + "/@status") + "|" + text(current, waiting + "/@startTime"));
            assertTrue(Integer.parseInt(text(ok(call("admin", "ShowScheduledTask")), "/data/table/@run_count")) >= 2);

            ok(call("admin", "DeleteCurrentScheduledTask", "id", text(current, waiting + "/@id")));
            assertEquals(null, text(ok(call("admin", "ShowCurrentTasks")), waiting + "/@id"));
            assertEquals("error", status(call("admin", "DeleteCurrentScheduledTask")));
        } finally {
            latch.countDown();
        }
        Thread.sleep(300);
        assertEquals(null, BlockingTask.runs.get(key + 1));
    }

    @Test
    public void shellTasksAndCommandsReachTheUserOnce() throws Exception {
        String task = "t" + System.nanoTime();
        ok(call("admin", "ShellTaskAdd", "task", task, "user_id", "1"));
        assertEquals(task, text(ok(call("admin", "ShellTaskGet")), "/data/@task"));
        assertEquals(null, text(ok(call("admin", "ShellTaskGet")), "/data/@task"));
        assertEquals("error", status(call("admin", "ShellTaskAdd", "task", task)));

        ok(call("admin", "Command", "command", "put", "value", task));
        assertEquals(task, text(ok(call("admin", "Command", "command", "get")), "/data/@value"));
        assertEquals(null, text(ok(call("admin", "Command", "command", "get")), "/data/@value"));
    }
}
