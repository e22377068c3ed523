/*
 * Lists scheduled tasks as item rows with attributes f0 to f11, reading scheduled_tasks
 * left-joined to scheduled_class and optionally limited to one module id. For each row it resolves
 * a class name and description with fallbacks, formats the date period and the unpacked schedule
 * fields, and turns the module id into a module or plugin name. It also maps status and priority
 * codes to labels, and the table finally gets run_count from RunTaskDataManager.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.task.bean.RunTaskDataManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.server.ModuleCache;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.task.server.TaskCache;
import ru.seltevo.common.Utils;

public class ActionShowScheduledTask extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        // With the default "-1" the blank check passes; "-1" itself means no WHERE clause, so the
        // tasks of all modules are listed.
        String id = getParameter("id", "-1");
        if (Utils.notBlankString(id))
        {
            Element table = createElement(rootNode, "table");
            Element data = createElement(table, "data");

            // The LEFT JOIN keeps tasks that have no scheduled_class row; their sc columns read as
            // null.
            StringBuilder query = new StringBuilder("SELECT st.id, st.mm, st.hh, st.dm, st.dw, st.min, st.date1, st.date2, st.status, st.class_id," +
                    " st.class, st.module_id, st.prior, st.comment, sc.class, sc.title FROM scheduled_tasks AS st LEFT JOIN scheduled_class AS sc ON st.class_id=sc.id");

            if (!id.equals("-1"))
            {
                query.append(" WHERE st.module_id=?");
            }
            PreparedStatement ps = con.prepareStatement(query.toString());
            if (!id.equals("-1"))
            {
                // module_id is bound as a string because plugin ids carry a "p" prefix, for
                // example "p12".
                ps.setString(1, id);
            }
            ResultSet rs = ps.executeQuery();
            while (rs.next())
            {
                Element element = createElement(data, "item");
                element.setAttribute("f0", rs.getString("st.id"));
                // The class name stored on the task wins, and a blank one falls back to the joined
                // class row. The description falls back the same way, from TaskCache to sc.title.
                String classId = rs.getString("st.class");
                if (Utils.isBlankString(classId))
                {
                    classId = rs.getString("sc.class");
                }
                String taskDescription = TaskCache.getInstance().getTaskDescription(classId);
                if (Utils.isBlankString(taskDescription))
                {
                    taskDescription = rs.getString("sc.title");
                }
                element.setAttribute("f1", taskDescription);
                element.setAttribute("f2", rs.getString("st.comment"));
                element.setAttribute("f3", TimeUtils.formatPeriod(rs.getDate("st.date1"), rs.getDate("st.date2")));
                // mm, dm and dw are unpacked with a second argument of 1, and hh and min with 0.
                element.setAttribute("f4", Utils.unpackValues(rs.getLong("st.mm"), 1));
                element.setAttribute("f5", Utils.unpackValues(rs.getLong("st.dm"), 1));
                element.setAttribute("f6", Utils.unpackValues(rs.getLong("st.dw"), 1));
                element.setAttribute("f7", Utils.unpackValues(rs.getLong("st.hh"), 0));
                element.setAttribute("f8", Utils.unpackValues(rs.getLong("st.min"), 0));

                String moduleName = "";
                String moduleId = rs.getString("st.module_id");
                if (!Utils.isBlankString(moduleId))
                {
                    // "p12" becomes plugin UID 12 through replace, "0" gets a fixed label, and any
                    // other id is looked up in ModuleCache. A non-numeric remainder makes
                    // Integer.valueOf throw NumberFormatException.
                    if (moduleId.startsWith("p"))
                    {
                        moduleName = BGPluginManagerServer.getManager().getPluginByUID(Integer.valueOf(moduleId.replace("p", ""))).getName();
                    }
                    else
                    {
                        if(moduleId.equals("0"))
                        {
                            moduleName = "Ядро";
                        }
                        else
                        {
                            moduleName = ModuleCache.getInstance().getModule(Integer.valueOf(moduleId)).getTitle();
                        }
                    }
                }
                element.setAttribute("f9", moduleName);

                // status 1 gives the working label and any other value the not-working one. prior
                // 0 and 1 give the minimal and normal labels, and any other value the maximal one.
                element.setAttribute("f10", rs.getInt("st.status") == 1 ? "работает" : "не работает");
                element.setAttribute("f11", rs.getInt("st.prior") == 0 ? "минимальный" : rs.getInt("st.prior") == 1 ? "нормальный" : "максимальный");
            }
            rs.close();
            ps.close();

            int runCount = new RunTaskDataManager(con).getTaskCount();
            table.setAttribute("run_count", String.valueOf(runCount));
        }
    }
}
