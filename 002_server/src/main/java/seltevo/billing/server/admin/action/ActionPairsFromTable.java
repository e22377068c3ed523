/*
 * Serves a simple id/title dictionary table chosen by the request: list, add, delete or rename
 * rows. When a module id is set, it is appended to the table name. Table and column names go into
 * the SQL text, so they must consist of identifier characters only, and the table must exist.
 * Otherwise the request falls through to tariffDetail, which lists cost types from module settings
 * instead of a table.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class ActionPairsFromTable extends ActionBase {


    public void doAction() throws SQLException, BGException {

        String table = getParameter("table");
        // For example, table 'tariff_detail_cost_type' with mid 3 becomes
        // 'tariff_detail_cost_type_3'.
        if( mid > 0 ) {
            table += "_" + mid;
        }
        String title = getParameter("title");
        String command = getParameter("command", "list");
        String titleColumn = getParameter("title_column", "title");
        // имя колонки подставляется в запрос, допускаем только идентификатор
        if (titleColumn == null || !titleColumn.matches("[A-Za-z0-9_]+")) {
            titleColumn = "title";
        }

        PreparedStatement ps;

        // имя таблицы подставляется в запрос, допускаем только идентификатор
        if (table == null || !table.matches("[A-Za-z0-9_]+") || !ServerUtils.tableExists(con, table)) {
            // An unknown command on an existing table does nothing except the final serialize
            // step.
            tariffDetail(table, command, title);
        } else
        if(command.equals("list")){

            Element list = createElement(rootNode, "list");

            // list returns id and the title column, sorted by that column. title_column affects
            // only this branch.
            String query = "SELECT id, " + titleColumn + " FROM " + table + " ORDER BY " + titleColumn;
            ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();

            while (rs.next()) {
                Element item = createElement(list, "item");
                item.setAttribute("id", rs.getString(1));
                item.setAttribute("value", rs.getString(2));
            }
            ps.close();

        } else
        if(command.equals("add")){

            String query = "INSERT INTO " + table + " ( title ) VALUES (?) ";
            ps = con.prepareStatement( query );
            ps.setString(1, title);
            ps.executeUpdate();

            // The id is read right after the insert on the same connection and returned as the
            // root element's id attribute.
            int id = ServerUtils.lastInsertId(con);
            rootNode.setAttribute("id", String.valueOf(id));
        } else
        if(command.equals("delete")){

            int id = getIntParameter("id", -1);

            // delete does nothing when id is missing or not positive.
            if(id > 0){
                // в query нельзя вставлять title !!!
                String query = "DELETE FROM " + table + " WHERE id=?";
                ps = con.prepareStatement( query );
                ps.setInt(1, id);
                ps.executeUpdate();
            }
        } else
        if(command.equals("rename")){

            int id = getIntParameter("id", -1);

            // rename needs both a positive id and a title, and otherwise does nothing.
            if(id > 0 && title != null){
                String query = "UPDATE " + table + " SET title=? WHERE id=?";
                ps = con.prepareStatement( query );
                ps.setString(1, title);
                ps.setInt(2, id);
                ps.executeUpdate();
            }
        }
        // Runs for every branch, including the tariffDetail fallback.
        ServerUtils.prepareElementToSerialize(rootNode);
    }

    /**
     * Builds a list only for table names starting with tariff_detail_cost_type, and returns
     * whether it did. Each entry of the tariff_detail.cost_type. sub-map whose key parses as a
     * positive integer becomes an item with that id and the entry's value. Keys that parse to 0 or
     * less are skipped.
     */
    private boolean tariffDetail(String table, String command, String title) {

        if (table != null && table.startsWith("tariff_detail_cost_type")) {

            Element list = createElement(rootNode, "list");

            for (Map.Entry<String, String> e : moduleSetup.sub("tariff_detail.cost_type.").entrySet()) {
                int id = Utils.parseInt(e.getKey(), 0);

                if (id <= 0) {
                    continue;
                }

                Element item = createElement(list, "item");
                item.setAttribute("id", String.valueOf(id));
                item.setAttribute("value", e.getValue());
            }
            return true;
        }
        return false;
    }
}
