/*
 * Keeps a group's action set in bgs_group_action as rows of gid, mid and aid, over a connection
 * owned by the caller. The rows are read as BGSAction objects and replaced as a whole on update.
 */
package seltevo.billing.server.admin.bgsecure.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSAction;

public class GroupPermitionsManager {

	private Connection con;

	public GroupPermitionsManager(Connection con) {
        this.con = con;
    }

	/**
	 * Returns one BGSAction per row of the group, in the order the query returns them;
	 * SQLException becomes BGException.
	 */
	public List<BGSAction> getGroupActions(int groupID) throws BGException {
        List<BGSAction> result = new ArrayList<BGSAction>();
        try {
            String query = "SELECT * FROM bgs_group_action WHERE gid=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, groupID);

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                BGSAction action = new BGSAction();
                loadFromRS(rs, action);
                result.add(action);
            }
            rs.close();
            ps.close();
        } catch (SQLException e) {
            throw new BGException(e);
        }
        return result;
    }

    /**
     * Deletes all rows of the group, then inserts one row per element of values. Passing null
     * leaves the group with no actions, and each duplicate element is sent as its own insert.
     */
    public void updateGroupActions(int groupID, List<BGSAction> values) throws BGException {
        try {
            String query = "DELETE FROM bgs_group_action WHERE gid=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, groupID);
            ps.executeUpdate();
            ps.close();

            if (values != null) {
                query = "INSERT INTO bgs_group_action ( gid, mid, aid ) VALUES (?, ?, ?)";
                ps = con.prepareStatement(query);
                // gid is bound once, because JDBC keeps a parameter value across executions until
                // it is changed, so each loop pass sets only mid and aid.
                ps.setInt(1, groupID);
                for (BGSAction action : values) {
                    ps.setString(2, action.mid);
                    ps.setInt(3, action.actionID);
                    ps.executeUpdate();
                }
                ps.close();
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    private void loadFromRS(ResultSet rs, BGSAction action) throws SQLException {
        action.mid = rs.getString("mid");
        action.actionID = rs.getInt("aid");
    }
}
