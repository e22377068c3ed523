package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The streets of the address directory (table address_street).
 */
public class StreetDao {
    private final Connection con;

    public StreetDao(Connection con) {
        this.con = con;
    }

    /**
     * The post index stored for the street, null for an unknown street.
     */
    public String getPostIndex(int streetId) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("SELECT p_index FROM address_street WHERE id=?")) {
            ps.setInt(1, streetId);
            try (ResultSet rs = ps.executeQuery()) {
                // Null both when no street has the id and when its p_index is NULL.
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
