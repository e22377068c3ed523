/*
 * Looks up one scheduled task by the "id" parameter and describes it as a "task" element under
 * rootNode. The task row is read together with its scheduled_class row, and each column becomes an
 * attribute: schedule fields, class, priority, status, comment and dates. Each line of the params
 * column becomes a "row" child. The module id, when the task row leaves it blank, is worked out
 * from those params or from TaskCache. An id of zero or below adds nothing.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.task.server.TaskCache;
import ru.seltevo.common.Utils;
import ru.seltevo.common.XMLUtils;

public class ActionGetScheduledTaskInfo extends ActionBase {

    public void doAction() throws SQLException, BGException {
        // The default of -1 falls into the id > 0 check below, so a missing or non-positive id
        // runs no query and leaves rootNode unchanged.
        int id = getIntParameter("id", -1);
        if (id > 0) {
            // The LEFT JOIN keeps the task even when class_id matches no scheduled_class row;
            // sc.class is then null and is used only as a fallback.
            String query = "SELECT st.mm, st.dm, st.dw, st.hh, st.min, st.class_id, st.class, st.module_id, st.prior, st.status, st.comment, st.date1, st.date2, st.params, sc.class FROM scheduled_tasks AS st"
                    + " LEFT JOIN scheduled_class AS sc ON st.class_id=sc.id WHERE st.id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            // Each matching row adds its own "task" element; no match leaves none.
            while (rs.next()) {
                Element element = createElement(rootNode, "task");
                // The schedule columns are stored as packed longs and turned back into text by
                // Utils.unpackValues; month, day of month and weekday pass 1, while hour and
                // minute pass 0.
                element.setAttribute("mm", Utils.unpackValues(rs.getLong("st.mm"), 1));
                element.setAttribute("dm", Utils.unpackValues(rs.getLong("st.dm"), 1));
                element.setAttribute("dw", Utils.unpackValues(rs.getLong("st.dw"), 1));
                element.setAttribute("hh", Utils.unpackValues(rs.getLong("st.hh"), 0));
                element.setAttribute("min", Utils.unpackValues(rs.getLong("st.min"), 0));
                // A class string stored on the task itself wins; only a blank one falls back to
                // the joined scheduled_class name. The "class_id" attribute carries this string,
                // not st.class_id.
                String classId = rs.getString("st.class");
                if (Utils.isBlankString(classId)) {
                    classId = rs.getString("sc.class");
                }
                element.setAttribute("class_id", classId);
                Element params = createElement(element, "params");
                // The delimiter set is the two characters CR and LF, and StringTokenizer skips
                // empty tokens, so "a=1\r\nb=2" yields exactly "a=1" and "b=2".
                StringTokenizer st = new StringTokenizer(rs.getString("st.params"), "\r\n");
                Map<String, String> paramsMap = new HashMap<String, String>();
                while (st.hasMoreTokens()) {
                    String keyValue = st.nextToken();
                    // Every line, with or without "=", is echoed as a raw "row" text node; only
                    // lines containing "=" also enter paramsMap.
                    Element row = createElement(params, "row");
                    XMLUtils.createTextNode(row, keyValue);
                    if (keyValue.contains("=")) {
                        // A limit of 2 splits on the first "=" only, so "url=a=b" gives key "url"
                        // and value "a=b"; a repeated key keeps its last value.
                        String[] values = keyValue.split("=", 2);
                        paramsMap.put(values[0], values[1]);
                    }
                }
                String moduleId = rs.getString("st.module_id");
                // The module id is resolved in a fixed order: the column, then a "mid" line in
                // params, then "0" for a kernel task, then the plugin uid TaskCache holds for the
                // class string.
                if (Utils.isBlankString(moduleId)) {
                    if (paramsMap.containsKey("mid")) {
                        moduleId = paramsMap.get("mid");
                    } else if (TaskCache.getInstance().isKernelTask(classId)) {
                        moduleId = "0";
                    } else {
                        moduleId = TaskCache.getInstance().getPluginUid(classId);
                    }
                }
                element.setAttribute("module_id", moduleId);
                element.setAttribute("prior", rs.getString("st.prior"));
                element.setAttribute("status", rs.getString("st.status"));
                element.setAttribute("comment", rs.getString("st.comment"));
                // Both dates go through TimeUtils.formatDate, so the client gets the same text
                // format for each.
                element.setAttribute("date1", TimeUtils.formatDate(rs.getDate("st.date1")));
                element.setAttribute("date2", TimeUtils.formatDate(rs.getDate("st.date2")));

            }
            rs.close();
            ps.close();
        }
    }
}
