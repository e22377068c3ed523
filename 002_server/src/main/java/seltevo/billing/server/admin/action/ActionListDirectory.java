/*
 * Serves the directory lists used by the admin client, choosing the output by the "mode"
 * parameter. Mode 4 describes contract parameter groups: a "table" of all groups with pattern and
 * contract counts, and a "table2" of all parameters flagged for one group. Other modes look up a
 * table name through getTable and list its rows. Modes 0, 1 and 10 give a recursive tree; mode 9
 * gives type=0 rows; mode 8 gives a data table; mode 17 adds the pat column; any other mode gives
 * a flat id/title list. The mode field is shared with addChilds, which reads it on each recursive
 * call.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.bean.ContractParameterPref;
import seltevo.billing.server.admin.bean.ContractParameterPrefManager;
import seltevo.billing.server.contract.bean.ContractManager;
import seltevo.billing.server.contract.bean.ContractPatternManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractParameterGroupName;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractParameterGroupNameDao;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class ActionListDirectory extends ActionDirectoryBase {

    /**
     * Set at the start of each doAction so that addChilds, which takes no mode argument, can
     * decide whether to filter by payback.
     */
    int mode;

    public void doAction() throws SQLException, BGException {
        // Created for every mode, including mode 4, which leaves it empty.
        Element directory = createElement(rootNode, "directory");
        mode = getIntParameter("mode", -1);
        if (mode == 4) {
            Element title = createElement(rootNode, "title");

            // A negative id ends here, leaving only the empty "title" element. An id of 0 means
            // "use the first group listed".
            int id = getIntParameter("id", -1);
            if (id < 0) {
                return;
            }
            ContractManager contractManager = new ContractManager(con);
            // Both maps are keyed by group id; a group missing from a map has a count of 0.
            Map<Integer, Integer> groupContractMap = contractManager.getContractParameterGroupCountMap();
            Map<Integer, Integer> patternMap = new ContractPatternManager(con).getPatternParameterGroupCountMap();

            Element tableNode = createElement(rootNode, "table");
            Element data = createElement(tableNode, "data");

            String query;
            PreparedStatement ps;

            for (ContractParameterGroupName groupName : new ContractParameterGroupNameDao(con).list()) {
                // With id 0 and groups 5 and 7 in that order, the first pass matches because id ==
                // 0 and sets the title. Then id becomes 5, so group 7 no longer matches and the
                // title stays on group 5.
                if (id == groupName.getId() || id == 0) {
                    title.setAttribute("title", groupName.getTitle());
                }
                Element item = createElement(data, "row");
                if (id == 0)
                    id = groupName.getId();
                item.setAttribute("f0", String.valueOf(groupName.getId()));
                item.setAttribute("f1", groupName.getTitle());
                item.setAttribute("patterns",
                                  patternMap.containsKey(groupName.getId()) ? String.valueOf(patternMap.get(
                                          groupName.getId())) : "0");
                item.setAttribute("contracts",
                                  groupContractMap.containsKey(groupName.getId()) ? String.valueOf(groupContractMap.get(
                                          groupName.getId())) : "0");
            }

            Element tableNode2 = createElement(rootNode, "table2");
            Element data2 = createElement(tableNode2, "data");

            // One row per parameter; f1 says whether it belongs to the group id resolved above.
            for (ContractParameterPref parameter : new ContractParameterPrefManager(con).getParameterList(null)) {
                Element element = createElement(data2, "row");
                element.setAttribute("f0", String.valueOf(parameter.getId()));

                // A separate count query runs for each parameter, checking whether it is linked to
                // group id.
                query = "SELECT count(*) FROM contract_parameter_group AS t1, contract_parameters_pref AS t2 " +
                        "WHERE t1.gid=? AND t1.pid=t2.id AND t1.pid=?";
                ps = con.prepareStatement(query);
                ps.setInt(1, id);
                ps.setInt(2, parameter.getId());
                ResultSet rs = ps.executeQuery();
                // count(*) always returns exactly one row, so next() is not checked.
                rs.next();
                element.setAttribute("f1", rs.getInt(1) > 0 ? "true" : "false");
                element.setAttribute("f2", parameter.getTitle());
                rs.close();
                ps.close();
            }
            // Mode 4 ends here and never reaches the table-based modes.
            return;
        }
        // A null table means the mode has no directory table, and nothing beyond the empty
        // "directory" element is sent.
        String table = getTable(mode);
        if (table == null) {
            return;
        }
        String query;
        PreparedStatement ps;
        // The tree is built from the top-level rows, those with up=0.
        if (mode == 0 || mode == 1 || mode == 10) {
            addChilds(0, directory, table);
        } else if (mode == 9) {
            // type=0 rows are the ones addChilds does not descend into.
            query = "SELECT id, title FROM " + table + " WHERE type=0 ORDER BY title";
            ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Element item = createElement(directory, "item");
                item.setAttribute("id", rs.getString(1));
                item.setAttribute("title", rs.getString(2));
            }
            rs.close();
            ps.close();
        } else if (mode == 8 && getParameter("table") != null) {
            Element data = createElement(directory, "data");
            // The grouped variant is used only when the setup key "ufanet" is non-blank and a
            // register_group table exists.
            if (Utils.notBlankString(setup.get("ufanet", null)) && ServerUtils.tableExists(con, "register_group")) {
                query = "SELECT quarter.id, quarter.title, quarter.gid, gr.title as group_title "
                        + "FROM " + table + " as quarter LEFT JOIN register_group as gr ON quarter.gid=gr.id "
                        + "WHERE quarter.id!=0 ORDER BY title";
                ps = con.prepareStatement(query);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    Element item = createElement(data, "row");
                    item.setAttribute("id", rs.getString(1));
                    item.setAttribute("title", rs.getString(2));
                    // getInt turns a null gid (no group) into "0".
                    item.setAttribute("gid", String.valueOf(rs.getInt(3)));
                    item.setAttribute("group_title", rs.getString(4));
                }
                rs.close();
                ps.close();
            } else {
                // Unlike the grouped query, this one has no id!=0 filter, so a row with id 0 is
                // listed too.
                query = "SELECT id, title FROM " + table + " ORDER BY title";
                ps = con.prepareStatement(query);
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    Element item = createElement(data, "row");
                    item.setAttribute("id", rs.getString(1));
                    item.setAttribute("title", rs.getString(2));
                }
                rs.close();
                ps.close();
            }
        } else if (mode == 17) {
            Element tableElement = createElement(rootNode, "table");
            Element data = createElement(tableElement, "data");
            // Rows go into a "table/data" grid with f0..f2 columns instead of "directory" items.
            query = "SELECT id, title, pat FROM " + table + " WHERE id!=0 ORDER BY title";
            ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Element item = createElement(data, "row");
                item.setAttribute("f0", rs.getString(1));
                item.setAttribute("f1", rs.getString(2));
                item.setAttribute("f2", rs.getString(3));
            }
            rs.close();
            ps.close();
        } else {
            // Every other mode gets a flat id/title list that skips the row with id 0.
            query = "SELECT id, title FROM " + table + " WHERE id!=0 ORDER BY title";
            ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Element item = createElement(directory, "item");
                item.setAttribute("id", rs.getString(1));
                item.setAttribute("title", rs.getString(2));
            }
            rs.close();
            ps.close();
        }
    }

    /**
     * Depth-first walk of a tree stored as rows linked by "up". Each call opens its own statement
     * while the caller's result set is still open. In mode 0 every level is limited to payback=0
     * rows.
     */
    void addChilds(int up, Element mainNode, String table) throws SQLException {
        Element item;
        String query = "SELECT id, title, flag, type FROM " + table + " WHERE up=? " + (mode == 0 ? "AND payback=0"
                : "") + " ORDER BY title";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, up);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            item = createElement(mainNode, "item");
            item.setAttribute("id", rs.getString(1));
            item.setAttribute("title", rs.getString(2));
            // The flag column is exposed to the client as "edit".
            item.setAttribute("edit", rs.getString(3));
            item.setAttribute("type", rs.getString(4));
            // A non-zero type marks a node with children, which are nested inside this item's
            // element.
            if (rs.getInt(4) != 0) {
                addChilds(rs.getInt(1), item, table);
            }
        }
        rs.close();
        ps.close();
    }
}
