/*
 * Reports task activity in two XML tables. queue_table lists each task from
 * RunTaskDataManager.getTasks with its id, description, status and start time, and periodic_table
 * lists each current periodic run with its id, description and amount. Both lists come from one
 * manager built on the action's connection.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.task.bean.RunTaskBean;
import seltevo.billing.server.task.bean.RunTaskDataManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionShowCurrentTasks extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        Element queue_table = createElement(rootNode, "queue_table");
        Element queue_data = createElement(queue_table, "data");

        RunTaskDataManager rtdm = new RunTaskDataManager(con);

        List<RunTaskBean> taskDescs = rtdm.getTasks();

        for (RunTaskBean entry : taskDescs)
        {
            Element row = createElement(queue_data, "row");

            row.setAttribute("id", String.valueOf(entry.getId()));
            row.setAttribute("description", entry.getDescription());
            // A task being executed gets the running label and any other task the queued label.
            // Start time is shown only for executed tasks, as dd.MM.yyyy HH:mm:ss, and is "-"
            // otherwise.
            row.setAttribute("status", entry.isExecuted() ? "Выполняется" : "В очереди");
            row.setAttribute("startTime", entry.isExecuted() ? TimeUtils.format(entry.getStartTime(), "dd.MM.yyyy HH:mm:ss") : "-");
        }

        Element periodic_table = createElement(rootNode, "periodic_table");
        Element periodic_data = createElement(periodic_table, "data");

        List<RunTaskDataManager.PeriodicTaskRun> periodicDescs = rtdm.getCurrentPeriodic();

        for (RunTaskDataManager.PeriodicTaskRun entry : periodicDescs)
        {
            Element row = createElement(periodic_data, "row");

            // PeriodicTaskRun exposes plain fields, which are read directly.
            row.setAttribute("id", String.valueOf(entry.id));
            row.setAttribute("description", entry.description);
            row.setAttribute("amount", String.valueOf(entry.amount));
        }
    }
}
