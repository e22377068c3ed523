/*
 * For one user id, gathers the user's access entries and hands them to getModulesActions. It then
 * emits every group from user_group as an "item", and groups the user belongs to get selected="1".
 * The three queries run one after another on the shared connection.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Vector;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionGetUserActionsAndGroups extends ActionBase {

    public void doAction() throws SQLException, BGException {
        int uid = getIntParameter("uid", -1);
        // A missing or non-positive uid skips all queries and adds nothing.
        if (uid > 0) {
            String query = "SELECT ma_id FROM user_user_access WHERE user_id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, uid);
            // Holds the ma_id values from user_user_access as strings.
            Vector<String> userActions = new Vector<String>();
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                userActions.add(rs.getString(1));
            }
            rs.close();
            ps.close();
            // This runs before the group queries, so whatever it adds to the document comes ahead
            // of "groups".
            getModulesActions(userActions);

            query = "SELECT gr_code FROM user_group_member WHERE user_id=?";
            ps = con.prepareStatement(query);
            ps.setInt(1, uid);
            rs = ps.executeQuery();
            // Member group codes, used below only to mark selection.
            Vector<String> userGroups = new Vector<String>();
            String groupID;
            while (rs.next()) {
                userGroups.add(rs.getString(1));
            }
            rs.close();
            ps.close();

            Element groups = createElement(rootNode, "groups");
            query = "SELECT gr_code, gr_name FROM user_group";
            ps = con.prepareStatement(query);
            rs = ps.executeQuery();
            // Every group is listed, not just the user's. A code found in userGroups gets
            // selected="1"; others get no selected attribute.
            while (rs.next()) {
                Element item = createElement(groups, "item");
                groupID = rs.getString(1);
                item.setAttribute("id", groupID);
                item.setAttribute("title", rs.getString(2));
                if (userGroups.contains(groupID)) {
                    item.setAttribute("selected", "1");
                }
            }
            rs.close();
            ps.close();
        }
    }
}
