/*
 * Keeps per-user shell task queues in a static map shared by every subclass, so tasks added in one
 * request are seen by later requests of other actions. Each queued task records when it was
 * created and counts as expired after 10 seconds. A daemon thread, started once with the class,
 * sweeps all queues every 15 seconds and drops expired tasks, so an unfetched task lasts roughly
 * 10 to 25 seconds.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

public abstract class ActionShellTaskBase extends ActionBase
{
    protected static class QueueTask
    {
        private long addTime = System.currentTimeMillis();
        private String task;
        private static long MAX_CACHE_TIME = 10000L;

        public QueueTask(String task)
        {
            this.task = task;
        }

        public String getTask()
        {
            return task;
        }

        public boolean isTaskExpired()
        {
            // The comparison is strictly greater, so a task exactly 10000 ms old is still kept.
            return System.currentTimeMillis() - addTime > MAX_CACHE_TIME;
        }
    }

    protected static Map<Integer, Queue<QueueTask>> userTaskQueue = new ConcurrentHashMap<Integer, Queue<QueueTask>>();

    static
    {
        // периодически удаляет устаревшие задачи из очередей
        Thread clean = new Thread()
        {
            @Override
            public void run()
            {
                while (true)
                {
                    try
                    {
                        for (Queue<QueueTask> queue : userTaskQueue.values())
                        {
                            for (QueueTask task : queue)
                            {
                                if (task.isTaskExpired())
                                {
                                    queue.remove(task);
                                }
                            }
                        }
                        sleep(15000L);
                    }
                    catch (Exception e)
                    {
                        // An Exception is logged and the loop goes on rather than ending the
                        // sweeper thread.
                        log.error(e.getMessage(), e);
                    }
                }
            }
        };
        clean.setDaemon(true);
        clean.start();
    }
}
