/*
 * Turns one contract row, picked by id, into a Contract and counts contracts per pgid, on the
 * connection given at construction. The id lookup reuses one prepared statement that is created on
 * its first call. recycle closes that statement and clears the field, so a lookup after recycle
 * prepares it again.
 */
package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Reads contracts.
 */
public class ContractManager {
    private final Connection con;
    /**
     * Null until the first lookup and again after recycle; only its id parameter changes between
     * calls.
     */
    private PreparedStatement byId;

    public ContractManager(Connection con) {
        this.con = con;
    }

    /**
     * The contract, or null when there is none with that id.
     */
    public Contract getContractById(int id) throws BGException {
        try {
            if (byId == null) {
                byId = con.prepareStatement("SELECT id, title, comment, gr, date1, date2, status FROM contract WHERE id=?");
            }
            byId.setInt(1, id);
            try (ResultSet rs = byId.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                Contract contract = new Contract();
                // Column positions follow the SELECT list, so a change to that list must move
                // these indexes too.
                contract.setId(rs.getInt(1));
                contract.setTitle(rs.getString(2));
                contract.setComment(rs.getString(3));
                contract.setGroups(rs.getLong(4));
                contract.setDateFrom(rs.getDate(5));
                contract.setDateTo(rs.getDate(6));
                contract.setStatus(rs.getInt(7));
                return contract;
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * The count of contracts of each contract parameter group (contract.pgid).
     */
    public Map<Integer, Integer> getContractParameterGroupCountMap() throws BGException {
        Map<Integer, Integer> result = new HashMap<Integer, Integer>();
        try (PreparedStatement ps = con.prepareStatement("SELECT pgid, count(*) FROM contract GROUP BY pgid");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // GROUP BY gives one row per pgid, so no key is written twice; a NULL pgid comes
                // back from getInt as 0.
                result.put(rs.getInt(1), rs.getInt(2));
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
        return result;
    }

    /**
     * Closes the statements this manager keeps.
     */
    public void recycle() {
        try {
            if (byId != null) {
                byId.close();
            }
        } catch (SQLException e) {
            // nothing to do with a statement that cannot close
        }
        // The field is cleared even when close fails, so the next lookup prepares a new statement.
        byId = null;
    }
}
