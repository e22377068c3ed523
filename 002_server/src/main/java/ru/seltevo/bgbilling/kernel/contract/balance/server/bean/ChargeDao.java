/*
 * Writes charges to contract_charge and deletes them by id, over a connection the caller keeps
 * open and closes. update picks insert or update from the bean's id and binds the same six columns
 * in both cases. After an insert it stores the generated id back in the bean.
 */
package ru.seltevo.bgbilling.kernel.contract.balance.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.Charge;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import seltevo.billing.common.TimeUtils;

/**
 * Charges of contracts: table contract_charge.
 */
public class ChargeDao {
    private final Connection con;

    public ChargeDao(Connection con) {
        this.con = con;
    }

    /**
     * Inserts a charge whose id is 0 or less and sets its new id, else updates it.
     */
    public void update(Charge charge) throws BGException {
        String query = charge.getId() <= 0
            ? "INSERT INTO contract_charge (cid, dt, summa, pt, uid, comment) VALUES (?, ?, ?, ?, ?, ?)"
            : "UPDATE contract_charge SET cid=?, dt=?, summa=?, pt=?, uid=?, comment=? WHERE id=?";
        // Generated keys are requested for both statements, but only the insert path reads them.
        try (PreparedStatement ps = con.prepareStatement(query, Statement.RETURN_GENERATED_KEYS)) {
            ps.setInt(1, charge.getContractId());
            ps.setDate(2, TimeUtils.convertDateToSqlDate(charge.getDate()));
            ps.setBigDecimal(3, charge.getSum());
            ps.setInt(4, charge.getTypeId());
            ps.setInt(5, charge.getUserId());
            ps.setString(6, charge.getComment());
            // Only the UPDATE text has a seventh placeholder, the id in its WHERE clause.
            if (charge.getId() > 0) {
                ps.setInt(7, charge.getId());
            }
            ps.executeUpdate();
            // The id is still the one the bean came with, so this check takes the same path as the
            // query choice above; for example, id 0 inserts and the bean then gets the new row id.
            if (charge.getId() <= 0) {
                charge.setId(ServerUtils.lastInsertId(ps));
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    public void delete(int id) throws BGException {
        try (PreparedStatement ps = con.prepareStatement("DELETE FROM contract_charge WHERE id=?")) {
            ps.setInt(1, id);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }
}
