/*
 * Reads charge types from contract_charge_types, optionally filtered by flag, type and payback,
 * and sorts them by title; rows with an id of 0 or less are never returned. get finds one type by
 * scanning the unfiltered list, so each call runs the full query.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;

public class ChargeTypeDao {
    private final Connection con;

    public ChargeTypeDao(Connection con) {
        this.con = con;
    }

    public List<ChargeType> list() throws BGException {
        return list(null, null, false);
    }

    /**
     * Types with this flag and type (a null one is not filtered on); onlyPayback keeps the payback types.
     */
    public List<ChargeType> list(Integer flag, Integer type, boolean onlyPayback) throws BGException {
        List<ChargeType> result = new ArrayList<ChargeType>();
        // Each optional filter value is bound twice, once for the IS NULL test and once for the
        // comparison; a null value makes that condition always true.
        try (PreparedStatement ps = con.prepareStatement("SELECT id, title, up, flag, type, payback FROM contract_charge_types"
            + " WHERE id>0 AND (? IS NULL OR flag=?) AND (? IS NULL OR type=?) AND (?=0 OR payback=1) ORDER BY title")) {
            ps.setObject(1, flag);
            ps.setObject(2, flag);
            ps.setObject(3, type);
            ps.setObject(4, type);
            // For example, flag null, type 1 and onlyPayback true bind null, null, 1, 1, 1, which
            // keeps only rows with type 1 and payback 1.
            ps.setInt(5, onlyPayback ? 1 : 0);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ChargeType item = new ChargeType();
                    item.setId(rs.getInt(1));
                    item.setTitle(rs.getString(2));
                    item.setParentId(rs.getInt(3));
                    item.setFlag(rs.getInt(4));
                    item.setType(rs.getInt(5));
                    item.setPayback(rs.getInt(6) == 1);
                    result.add(item);
                }
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
        return result;
    }

    public ChargeType get(int id) throws BGException {
        for (ChargeType item : list()) {
            if (item.getId() == id) {
                return item;
            }
        }
        // This is also the result for any id of 0 or less, since the query skips those rows.
        return null;
    }
}
