/*
 * Reads users from the user table on a connection the caller owns. Both lookups share the SELECT
 * column list and the getUser mapper, so a column added to one must also be mapped in the other.
 */
package ru.seltevo.bgbilling.kernel.module.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.module.common.bean.User;

public class UserManager {
    private static final String SELECT = "SELECT id, login, name, pswd, status FROM user";

    private final Connection con;

    public UserManager(Connection con) {
        this.con = con;
    }

    /**
     * Exact login match in SQL; if several rows match, only the first returned is used, and no
     * match gives null.
     */
    public User getUserByLogin(String login) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement(SELECT + " WHERE login=?")) {
            ps.setString(1, login);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? getUser(rs) : null;
            }
        }
    }

    /**
     * LinkedHashMap keeps the ORDER BY id order for callers that iterate; a repeated id would
     * replace the earlier entry.
     */
    public Map<Integer, User> getUsersMap() throws SQLException {
        Map<Integer, User> result = new LinkedHashMap<Integer, User>();
        try (PreparedStatement ps = con.prepareStatement(SELECT + " ORDER BY id"); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                User user = getUser(rs);
                result.put(user.getId(), user);
            }
        }
        return result;
    }

    /**
     * Columns are read by name, so their order in SELECT does not matter.
     */
    private User getUser(ResultSet rs) throws SQLException {
        User user = new User();
        user.setId(rs.getInt("id"));
        user.setLogin(rs.getString("login"));
        user.setName(rs.getString("name"));
        user.setPassword(rs.getString("pswd"));
        user.setStatus(rs.getInt("status"));
        return user;
    }
}
