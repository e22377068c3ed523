/*
 * Queues a shell task string for the user given by user_id in the static per-user map of
 * ActionShellTaskBase, from which ActionShellTaskGet later polls it in arrival order.
 */
package seltevo.billing.server.admin.action;

import java.sql.SQLException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionShellTaskAdd extends ActionShellTaskBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        String task = getParameter("task");
        int userId = getIntParameter("user_id", 0);
        // A blank task, or a user_id that is absent or not positive, is rejected instead of
        // queued.
        if (!Utils.isBlankString(task) && userId > 0)
        {
            // The queue is created and put in one atomic step, so concurrent first adds share it.
            Queue<QueueTask> userQueue = userTaskQueue.computeIfAbsent(userId, k -> new ConcurrentLinkedQueue<QueueTask>());
            userQueue.add(new QueueTask(task));
        }
        else
        {
            throw new BGIllegalArgumentException();
        }
    }
}
