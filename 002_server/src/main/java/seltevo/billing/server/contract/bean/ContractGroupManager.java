/*
 * Reads, counts and rewrites contract groups on the caller's connection. getGroupList loads
 * contract_group ordered by id, getStatMap counts memberships by testing the bits of contract.gr,
 * and updateGroup replaces a group's row by deleting it and inserting it again. Each method wraps
 * SQLException in BGException.
 */
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Contract groups: rows of contract_group, whose id is a bit of contract.gr.
 */
public class ContractGroupManager {
    private final Connection con;

    public ContractGroupManager(Connection con) {
        this.con = con;
    }

    public List<ContractGroup> getGroupList() throws BGException {
        List<ContractGroup> result = new ArrayList<ContractGroup>();
        try (PreparedStatement ps = con.prepareStatement("SELECT id, title, enable, editable, comment FROM contract_group ORDER BY id");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                ContractGroup group = new ContractGroup();
                group.setId(rs.getInt(1));
                group.setTitle(rs.getString(2));
                // Any value other than 1 reads as false.
                group.setEnabled(rs.getInt(3) == 1);
                group.setEditable(rs.getInt(4) == 1);
                group.setComment(rs.getString(5));
                result.add(group);
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
        return result;
    }

    /**
     * The count of contracts in each group.
     */
    public Map<Integer, Integer> getStatMap() throws BGException {
        Map<Integer, Integer> result = new HashMap<Integer, Integer>();
        // Every contract row is read and the counting is done in Java rather than in SQL.
        try (PreparedStatement ps = con.prepareStatement("SELECT gr FROM contract"); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                long gr = rs.getLong(1);
                // Only bits 0..62 are tested, so bit 63, the sign bit, never counts; a gr of 5
                // (bits 0 and 2) adds one each to groups 0 and 2.
                for (int i = 0; i < 63; i++) {
                    if ((gr & (1L << i)) != 0) {
                        // A group with no members gets no map entry rather than a zero.
                        result.merge(i, 1, Integer::sum);
                    }
                }
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
        return result;
    }

    public void updateGroup(ContractGroup group) throws BGException {
        try (PreparedStatement delete = con.prepareStatement("DELETE FROM contract_group WHERE id=?");
             PreparedStatement insert = con.prepareStatement(
                 "INSERT INTO contract_group (id, title, enable, editable, comment) VALUES (?, ?, ?, ?, ?)")) {
            // Deleting first lets the insert work whether or not the id already exists; the two
            // run as separate statements, so whether a failed insert also undoes the delete
            // depends on the caller's transaction.
            delete.setInt(1, group.getId());
            delete.executeUpdate();
            insert.setInt(1, group.getId());
            insert.setString(2, group.getTitle());
            insert.setInt(3, group.isEnabled() ? 1 : 0);
            insert.setInt(4, group.isEditable() ? 1 : 0);
            // A null comment is stored as an empty string, while the title is written as given.
            insert.setString(5, group.getComment() == null ? "" : group.getComment());
            insert.executeUpdate();
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }
}
