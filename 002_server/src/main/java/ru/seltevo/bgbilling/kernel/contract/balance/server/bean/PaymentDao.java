/*
 * Writes, reads and deletes rows of contract_payment over a connection the caller keeps open.
 * update inserts or updates according to the bean's id and writes the generated id back after an
 * insert. The two id-list methods turn a comma separated string into integers with
 * Utils.toIntegerList and return early on an empty list. Both share prepare, which builds an IN
 * clause with one placeholder per id.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Payment;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import seltevo.billing.common.TimeUtils;

/**
 * Payments of contracts: table contract_payment.
 */
public class PaymentDao {
    private final Connection con;

    public PaymentDao(Connection con) {
        this.con = con;
    }

    /**
     * Inserts a payment whose id is 0 or less and sets its new id, else updates it.
     */
    public void update(Payment payment) throws BGException {
        String query = payment.getId() <= 0
            ? "INSERT INTO contract_payment (cid, dt, summa, pt, uid, comment) VALUES (?, ?, ?, ?, ?, ?)"
            : "UPDATE contract_payment SET cid=?, dt=?, summa=?, pt=?, uid=?, comment=? WHERE id=?";
        try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
            ps.setInt(1, payment.getContractId());
            ps.setDate(2, TimeUtils.convertDateToSqlDate(payment.getDate()));
            ps.setBigDecimal(3, payment.getSum());
            ps.setInt(4, payment.getTypeId());
            ps.setInt(5, payment.getUserId());
            ps.setString(6, payment.getComment());
            // Only the UPDATE text has the seventh placeholder, for its WHERE id.
            if (payment.getId() > 0) {
                ps.setInt(7, payment.getId());
            }
            ps.executeUpdate();
            // The id is still the one the bean came with, so this is the insert branch; the new
            // row id replaces it.
            if (payment.getId() <= 0) {
                payment.setId(ServerUtils.lastInsertId(ps));
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * The payments of the comma separated ids.
     */
    public List<Payment> getPaymentsById(String ids) throws BGException {
        List<Payment> result = new ArrayList<Payment>();
        List<Integer> idList = Utils.toIntegerList(ids);
        // Returning here means prepare never builds an empty IN (), which SQL does not accept.
        if (idList.isEmpty()) {
            return result;
        }
        // Rows come back in database order, not in the order of the ids, and ids with no row are
        // simply absent from the list.
        try (PreparedStatement ps = prepare("SELECT id, cid, dt, summa, pt, uid, comment FROM contract_payment WHERE id IN ", idList);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Payment payment = new Payment();
                payment.setId(rs.getInt(1));
                payment.setContractId(rs.getInt(2));
                payment.setDate(rs.getDate(3));
                payment.setSum(rs.getBigDecimal(4));
                payment.setTypeId(rs.getInt(5));
                payment.setUserId(rs.getInt(6));
                payment.setComment(rs.getString(7));
                result.add(payment);
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
        return result;
    }

    /**
     * Deletes the payments of the comma separated ids.
     */
    public void deletePaymentsById(String ids) throws BGException {
        List<Integer> idList = Utils.toIntegerList(ids);
        if (idList.isEmpty()) {
            // There is nothing to delete, so no statement is prepared.
            return;
        }
        try (PreparedStatement ps = prepare("DELETE FROM contract_payment WHERE id IN ", idList)) {
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * The caller owns the returned statement and must close it; both callers do so with
     * try-with-resources.
     */
    private PreparedStatement prepare(String query, List<Integer> ids) throws SQLException {
        // For ids 5, 9, 12 the query ends in "IN (?,?,?)", and the loop binds 5, 9 and 12 to
        // parameters 1 to 3.
        PreparedStatement ps = con.prepareStatement(query + "(" + String.join(",", Collections.nCopies(ids.size(), "?")) + ")");
        for (int i = 0; i < ids.size(); i++) {
            ps.setInt(i + 1, ids.get(i));
        }
        return ps;
    }
}
