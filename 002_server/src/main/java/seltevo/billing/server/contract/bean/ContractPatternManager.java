/*
 * Counts contract patterns per parameter group with one grouped query over contract_pattern, on
 * the connection given at construction. It returns a map from pgid to count, and closes its
 * statement and result set before returning.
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
 * Contract patterns (table contract_pattern).
 */
public class ContractPatternManager {
    private final Connection con;

    public ContractPatternManager(Connection con) {
        this.con = con;
    }

    /**
     * The count of patterns of each contract parameter group (contract_pattern.pgid).
     */
    public Map<Integer, Integer> getPatternParameterGroupCountMap() throws BGException {
        Map<Integer, Integer> result = new HashMap<Integer, Integer>();
        try (PreparedStatement ps = con.prepareStatement("SELECT pgid, count(*) FROM contract_pattern GROUP BY pgid");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // Each pgid yields one row, so each key is put once; a group with no pattern has
                // no key, and get on it returns null rather than 0.
                result.put(rs.getInt(1), rs.getInt(2));
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
        return result;
    }
}
