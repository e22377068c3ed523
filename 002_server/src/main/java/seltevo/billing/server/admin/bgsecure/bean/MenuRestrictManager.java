/*
 * Reads and writes menu restrictions over one JDBC connection that the caller supplies and keeps
 * open, since no method closes it. Group and user restrictions are read through getRestrictions
 * and written through update; getMenuAccessListForUser merges a user's group rows and then his own
 * into one RestrictionMap.
 */
package seltevo.billing.server.admin.bgsecure.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Menu restrictions of groups (bgs_group_menu) and users (bgs_user_menu): a menu id, or "menuId.itemId"
 * for an item, with its hide flag.
 */
public class MenuRestrictManager {
    private final Connection con;

    public MenuRestrictManager(Connection con) {
        this.con = con;
    }

    public Map<String, Boolean> getMenuRestrictionsForGroup(int gid) throws SQLException {
        return getRestrictions("SELECT menu_id, hide FROM bgs_group_menu WHERE gid=? ORDER BY menu_id", gid);
    }

    public Map<String, Boolean> getMenuRestrictionsForUser(int uid) throws SQLException {
        return getRestrictions("SELECT menu_id, hide FROM bgs_user_menu WHERE uid=? ORDER BY menu_id", uid);
    }

    /**
     * Adds the restriction, replacing one of the same menu id.
     */
    public void addGroupMenuRestriction(int gid, String menuId, boolean hide) throws SQLException {
        // Deleting first keeps at most one row per group and menu id, whatever keys the table has.
        deleteGroupMenuRestriction(gid, menuId);
        update("INSERT INTO bgs_group_menu (gid, menu_id, hide) VALUES (?, ?, ?)", gid, menuId, hide);
    }

    public void addUserMenuRestriction(int uid, String menuId, boolean hide) throws SQLException {
        deleteUserMenuRestriction(uid, menuId);
        update("INSERT INTO bgs_user_menu (uid, menu_id, hide) VALUES (?, ?, ?)", uid, menuId, hide);
    }

    public void deleteGroupMenuRestriction(int gid, String menuId) throws SQLException {
        // The null hide leaves the third parameter unbound, because this query has only two
        // placeholders.
        update("DELETE FROM bgs_group_menu WHERE gid=? AND menu_id=?", gid, menuId, null);
    }

    public void deleteUserMenuRestriction(int uid, String menuId) throws SQLException {
        update("DELETE FROM bgs_user_menu WHERE uid=? AND menu_id=?", uid, menuId, null);
    }

    /**
     * The restrictions in force for the user: those of his groups (bgs_user_group), where a group that
     * shows a menu wins over one that hides it, then his own, which win over the groups'.
     */
    public RestrictionMap getMenuAccessListForUser(int userId) throws SQLException {
        RestrictionMap result = new RestrictionMap();
        String query = "SELECT m.menu_id, m.hide FROM bgs_group_menu AS m"
            + " INNER JOIN bgs_user_group AS ug ON ug.gid=m.gid INNER JOIN bgs_group AS g ON g.id=m.gid WHERE ug.uid=?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, userId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    // A row's hide holds only if every earlier group row for the id also hid it:
                    // hiding then showing gives false && true = false, and showing then hiding
                    // gives true && false = false, so one showing group is enough.
                    Boolean hide = result.get(rs.getString(1));
                    result.put(rs.getString(1), rs.getBoolean(2) && (hide == null || hide));
                }
            }
        }
        // The user's own rows overwrite the group results for the same ids, so a personal show
        // beats a group hide and the reverse.
        result.putAll(getMenuRestrictionsForUser(userId));
        return result;
    }

    private Map<String, Boolean> getRestrictions(String query, int id) throws SQLException {
        // Kept in the query's menu_id order; a repeated menu_id would keep its first position but
        // take the last row's flag.
        Map<String, Boolean> result = new LinkedHashMap<String, Boolean>();
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.put(rs.getString(1), rs.getBoolean(2));
                }
            }
        }
        return result;
    }

    private void update(String query, int id, String menuId, Boolean hide) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, id);
            ps.setString(2, menuId);
            // Bound only for the inserts; the deletes pass null.
            if (hide != null) {
                ps.setBoolean(3, hide);
            }
            ps.executeUpdate();
        }
    }
}
