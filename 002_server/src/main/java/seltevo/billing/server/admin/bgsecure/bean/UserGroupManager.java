/*
 * Reads and replaces the set of group ids a user belongs to in bgs_user_group, using the caller's
 * connection.
 */
package seltevo.billing.server.admin.bgsecure.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;

public class UserGroupManager {

	private Connection con;

	public UserGroupManager(Connection con) {
        this.con = con;
    }

    /**
     * Returns the user's group ids; on error the trace is printed and the ids read so far are
     * returned.
     */
    public List<Integer> getUserGroups(int uid) {
        List<Integer> result = new ArrayList<Integer>(100);
        try {
            String query = "SELECT gid FROM bgs_user_group WHERE uid=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, uid);

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                result.add(rs.getInt(1));
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Replaces the user's memberships: every row for uid is deleted, then one row per element of
     * values is inserted, so an empty list removes the user from all groups.
     */
    public void updateUserGroups(int userID, List<Integer> values) throws BGException {
        try {
            String query = "DELETE FROM bgs_user_group WHERE uid=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, userID);
            ps.executeUpdate();
            ps.close();

            query = "INSERT INTO bgs_user_group (uid, gid) VALUES (?, ?)";
            ps = con.prepareStatement(query);
            // uid stays bound across executions, so the loop sets only gid.
            ps.setInt(1, userID);
            for (Integer code : values) {
                ps.setInt(2, code);
                ps.executeUpdate();
            }
            ps.close();
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }
}
