/*
 * Reads and writes groups in bgs_group and user membership in bgs_user_group over one JDBC
 * connection supplied by the caller. Every group read goes through loadFromRS, which fills a Group
 * and normalises its pids list. updateGroup stores only title and comment, while
 * updateGroupPermitions stores cgr, cgr_mode, pids and opids and does nothing without a positive
 * id, so a new group must go through updateGroup first. getGroupList, getGroupMap, getGroupById,
 * getGroupUsers and deleteGroup print any exception and carry on; the other methods wrap
 * SQLException in BGException.
 */
package seltevo.billing.server.admin.bgsecure.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class GroupManager {

	/**
	 * Used by every method and never closed in this class; each method prepares its own statement.
	 */
	private Connection con;

	public GroupManager(Connection con) {
        this.con = con;
    }

	/**
	 * On any exception the stack trace is printed and the groups read so far are returned, which
	 * may be none.
	 */
	public List<Group> getGroupList() {
        List<Group> result = new ArrayList<Group>(20);
        try {
            String query = "SELECT * FROM bgs_group ORDER BY title";
            PreparedStatement ps = con.prepareStatement(query);

            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Group group = new Group();
                loadFromRS(rs, group);
                result.add(group);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    
    /**
     * Reads the same rows as getGroupList, keyed by id; a HashMap keeps no title order.
     */
    public Map<Integer, Group> getGroupMap() {
        Map<Integer, Group> result = new HashMap<Integer, Group>(20);
        try {
            String query = "SELECT * FROM bgs_group ORDER BY title";
            PreparedStatement ps = con.prepareStatement(query);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Group group = new Group();
                loadFromRS(rs, group);
                result.put(group.getId(), group);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null when no row has this id or when the query fails.
     */
    public Group getGroupById(int id) {
        Group result = null;
        try {
            String query = "SELECT * FROM bgs_group WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = new Group();
                loadFromRS(rs, result);
            }
            rs.close();
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Removes only the bgs_group row; rows in bgs_user_group and bgs_group_action for this id stay
     * as they are. Failures are printed, not thrown.
     */
    public void deleteGroup(int id) {
        try {
            String query = "DELETE FROM bgs_group WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);

            ps.executeUpdate();
            ps.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * An id of zero or less inserts a new row; otherwise the row with that id is updated. In both
     * cases only title and comment are written.
     */
    public void updateGroup(Group group) throws BGException {
        try {
            String query = null;
            PreparedStatement ps = null;
            if (group.getId() <= 0) {
                //Нет новая группа..
                query = "INSERT INTO bgs_group SET title=?, comment=?";
                // RETURN_GENERATED_KEYS is requested so that the new id can be read after
                // executeUpdate.
                ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS);                
            } else {
                query = "UPDATE bgs_group SET title=?, comment=? WHERE id=?";
                ps = con.prepareStatement(query);
                ps.setInt(3, group.getId());
            }
            ps.setString(1, group.getTitle());
            ps.setString(2, group.getComment());
            ps.executeUpdate();
            
            // The id still holds its old value at this point, so this repeats the insert test. For
            // example, a group with id 0 takes the key the database assigned, say 12, and a later
            // call updates row 12.
            if(group.getId() <= 0){
                group.setId(ServerUtils.lastInsertId(ps));
            }            
            ps.close();
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * Same as the five-argument form, with contract-group mode 1.
     */
    public void updateGroupPermitions(int gid, long contractGroups, List<String> pids, List<String>  opids) throws BGException {
        updateGroupPermitions(gid, contractGroups, 1, pids, opids);
    }

    /**
     * Does nothing when gid is zero or less. The lists are stored through Utils.toString and read
     * back in loadFromRS through Utils.toList.
     */
    public void updateGroupPermitions(int gid, long contractGroups, int contractGroupsMode, List<String>  pids, List<String>  opids) throws BGException {

        try {
            String query = null;
            PreparedStatement ps = null;
            if (gid > 0) {
                query = "UPDATE bgs_group SET cgr=?, cgr_mode=?, pids=?, opids=? WHERE id=?";
                ps = con.prepareStatement(query);
                ps.setLong(1, contractGroups);
                ps.setInt(2, contractGroupsMode);
                ps.setString(3, Utils.toString(pids));
                ps.setString(4, Utils.toString(opids));                
                ps.setInt(5, gid);
                ps.executeUpdate();
                ps.close();
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }


    }

    /**
     * Groups without members have no entry, so a lookup for them returns null rather than 0.
     */
    public Map<Integer, Integer> getGroupUserCount() throws BGException {
        Map<Integer, Integer> groupUserCountMap = new HashMap<Integer, Integer>();
        try {
            Statement st = con.createStatement();
            ResultSet rs = st.executeQuery("SELECT gid, COUNT(*) FROM bgs_user_group GROUP BY gid");
            while (rs.next()) {
                groupUserCountMap.put(rs.getInt(1), rs.getInt(2));
            }
            rs.close();
            st.close();
            return groupUserCountMap;
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * User ids in the group; the list is empty when the group has no members or when an error was
     * printed.
     */
    public List<Integer> getGroupUsers(int groupID) {
        List<Integer> result = new ArrayList<Integer>();
        try {
            String query = "SELECT uid FROM bgs_user_group WHERE gid=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, groupID);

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
     * Removes every membership of the given user, in all groups, selected by uid.
     */
    public void deleteUserGroup(int userId) throws BGException {
        try {
            String query = "DELETE FROM bgs_user_group WHERE uid=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, userId);
            ps.executeUpdate();
            ps.close();
        } catch (SQLException ex) {
            throw new BGException(ex);
        }
    }

    /**
     * Entries in pids made only of digits get "C" appended, so "15" becomes "15C", while "15C" or
     * "x" stay as read; opids are taken unchanged.
     */
    private void loadFromRS(ResultSet rs, Group group) throws SQLException {
		Pattern pattern = Pattern.compile("^\\d+$");

        List<String> pids = Utils.toList(rs.getString("pids"));

        for(int index = 0; index < pids.size(); index++){
            if(pattern.matcher(pids.get(index)).matches()){
                pids.set(index, pids.get(index).concat("C"));
            }
        }

		group.setId(rs.getInt("id"));
		group.setTitle(rs.getString("title"));
		group.setComment(rs.getString("comment"));
		group.setContractGroups(rs.getLong("cgr"));
		group.setContractGroupsMode(rs.getInt("cgr_mode"));
                group.setRuleAccessContractParameter(pids);
                group.setRuleAccessObjectParameter(Utils.toList( rs.getString("opids")));
    }
}
