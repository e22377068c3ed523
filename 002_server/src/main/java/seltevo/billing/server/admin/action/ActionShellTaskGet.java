/*
 * Hands the current session user's oldest queued shell task to the client as the root "task"
 * attribute, removing it from the queue; with no queue or an empty one the attribute is left
 * unset.
 */
package seltevo.billing.server.admin.action;

import java.sql.SQLException;
import java.util.Queue;

import ru.seltevo.bgbilling.common.BGException;

public class ActionShellTaskGet extends ActionShellTaskBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        Queue<QueueTask> userTasks = userTaskQueue.get(userID);
        if (userTasks != null)
        {
            QueueTask task = userTasks.poll();
            if( task != null )
            {
                rootNode.setAttribute("task", task.getTask());
            }
        }
    }
}
