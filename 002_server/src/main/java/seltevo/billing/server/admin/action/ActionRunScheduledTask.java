/*
 * Queues one scheduled task to run now. It reads the task's row from scheduled_tasks joined to
 * scheduled_class, builds a TaskBaseRunner dated now, hands it to RunTaskDataManager, and reports
 * the task's title to the user.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.task.TaskBaseRunner;
import seltevo.billing.server.task.bean.RunTaskDataManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.task.server.TaskCache;

public class ActionRunScheduledTask extends ActionBase {

    /**
     * Запуск задания по id из таблицы scheduled_tasks
     *
     * @throws SQLException, BGException
     */
    public void doAction() throws SQLException, BGException {
        int id = getIntParameter("id", -1);
        if (id <= 0) {
            throw new BGIllegalArgumentException();
        }
        // The LEFT JOIN keeps tasks that have no scheduled_class row; their sc columns read as
        // null.
        String query = "SELECT  st.id, st.params, st.class, st.module_id, sc.class, sc.title\n" +
                       "FROM scheduled_tasks AS st\n" +
                       "LEFT JOIN scheduled_class AS sc\n" +
                       "ON st.class_id = sc.id\n" +
                       "WHERE st.id=?";

        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, id);
        ResultSet rs = ps.executeQuery();
        try {
            // An id that matches no row ends the action with no message and nothing queued.
            if (rs.next()) {
                int taskId = rs.getInt("st.id");
                String params = rs.getString("st.params");
                // The task's own class wins. The class table's value is used only when st.class is
                // null.
                String className = rs.getString("st.class") != null ? rs.getString("st.class") : rs.getString("sc.class");
                // The title prefers the TaskCache description for the class and falls back to
                // sc.title.
                String title = TaskCache.getInstance().getTaskDescription(className) != null
                        ? TaskCache.getInstance().getTaskDescription(className) : rs.getString("sc.title");
                String moduleId = rs.getString("st.module_id");
                TaskBaseRunner task;
                // Any failure while building the runner becomes a message error carrying the
                // title, and nothing is queued.
                try {
                    task = new TaskBaseRunner(className, new Date(), taskId, params, moduleId);
                } catch (Exception e) {
                    throw new BGMessageException("Ошибка старта задания: " + title);
                }
                new RunTaskDataManager(con).addTask(task);
                setMsg("Задание \"" + title + "\" поставлено на выполнение");
            }
        } finally {
            rs.close();
            ps.close();
        }
    }
}
