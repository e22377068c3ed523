/*
 * Reads payment types from contract_payment_types, optionally filtered by flag and type, and sorts
 * them by title; rows with an id of 0 or less are never returned. get scans the unfiltered list,
 * so each call runs the full query.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;

public class PaymentTypeDao {
    private final Connection con;

    public PaymentTypeDao(Connection con) {
        this.con = con;
    }

    /**
     * Passes two nulls, so neither filter applies.
     */
    public List<PaymentType> list() throws BGException {
        return list(null, null);
    }

    /**
     * Types with this flag and type; a null one is not filtered on.
     */
    public List<PaymentType> list(Integer flag, Integer type) throws BGException {
        List<PaymentType> result = new ArrayList<PaymentType>();
        // Each filter value is bound twice, once for the IS NULL test and once for the comparison;
        // flag 1 with type null binds 1, 1, null, null and keeps every row with flag 1.
        try (PreparedStatement ps = con.prepareStatement("SELECT id, title, up, flag, type FROM contract_payment_types"
            + " WHERE id>0 AND (? IS NULL OR flag=?) AND (? IS NULL OR type=?) ORDER BY title")) {
            ps.setObject(1, flag);
            ps.setObject(2, flag);
            ps.setObject(3, type);
            ps.setObject(4, type);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    PaymentType item = new PaymentType();
                    item.setId(rs.getInt(1));
                    item.setTitle(rs.getString(2));
                    item.setParentId(rs.getInt(3));
                    item.setFlag(rs.getInt(4));
                    item.setType(rs.getInt(5));
                    result.add(item);
                }
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
        return result;
    }

    public PaymentType get(int id) throws BGException {
        for (PaymentType item : list()) {
            if (item.getId() == id) {
                return item;
            }
        }
        // This is also the result for any id of 0 or less, which the query excludes.
        return null;
    }
}
