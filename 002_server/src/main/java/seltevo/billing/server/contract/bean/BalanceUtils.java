/*
 * Rebuilds the contract_balance rows of one contract month by month. It finds the last month to
 * cover, sums everything before the start month into the opening balance, then for each month sums
 * payments and charges, writes the row and carries the outgoing into the next month. All work runs
 * on the caller's connection, and SQLException becomes BGException.
 */
package seltevo.billing.server.contract.bean;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import ru.seltevo.bgbilling.common.BGException;
import seltevo.billing.common.TimeUtils;

/**
 * Recomputes the monthly balances of a contract (table contract_balance: summa1 incoming, summa2 payments,
 * summa3 charges, summa4 outgoing) from its payments and charges.
 */
public class BalanceUtils {
    private final Connection con;

    public BalanceUtils(Connection con) {
        this.con = con;
    }

    public void updateBalance(Date date, Contract contract) throws BGException {
        updateBalance(date, contract.getId());
    }

    /**
     * Recomputes the months from that of the date to the current one, or to the last with a payment, a charge or a
     * balance row.
     */
    public void updateBalance(Date date, int contractId) throws BGException {
        try {
            Calendar month = TimeUtils.convertDateToCalendar(date);
            // Moves to the first day of the month, so the loop and the sums always cover whole
            // months.
            month = new GregorianCalendar(month.get(Calendar.YEAR), month.get(Calendar.MONTH), 1);
            // Starts at the current moment; a later payment, charge or balance month replaces it,
            // while an earlier one does not.
            Calendar last = new GregorianCalendar();
            try (PreparedStatement ps = con.prepareStatement("SELECT MAX(dt) FROM (SELECT dt FROM contract_payment WHERE cid=?"
                + " UNION ALL SELECT dt FROM contract_charge WHERE cid=?"
                + " UNION ALL SELECT MAKEDATE(yy, 1) + INTERVAL mm - 1 MONTH FROM contract_balance WHERE cid=?) AS t")) {
                ps.setInt(1, contractId);
                ps.setInt(2, contractId);
                ps.setInt(3, contractId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next() && rs.getDate(1) != null && rs.getDate(1).after(last.getTime())) {
                        last.setTime(rs.getDate(1));
                    }
                }
            }

            // With from null, the sums cover everything before the start month, so the opening
            // balance is payments minus charges up to then; for example, 500 paid and 120 charged
            // gives 380.
            BigDecimal[] before = sums(contractId, null, month);
            BigDecimal incoming = before[0].subtract(before[1]);
            try (PreparedStatement ps = con.prepareStatement("REPLACE INTO contract_balance"
                + " (cid, yy, mm, summa1, summa2, summa3, summa4) VALUES (?, ?, ?, ?, ?, ?, ?)")) {
                // A month starting on or before last is processed, so the month containing last is
                // included.
                while (!month.after(last)) {
                    Calendar next = (Calendar) month.clone();
                    next.add(Calendar.MONTH, 1);
                    BigDecimal[] sums = sums(contractId, month, next);
                    // Outgoing is incoming plus payments minus charges: 380 in, 200 paid and 150
                    // charged gives 430, which becomes the next month's incoming.
                    BigDecimal outgoing = incoming.add(sums[0]).subtract(sums[1]);
                    ps.setInt(1, contractId);
                    ps.setInt(2, month.get(Calendar.YEAR));
                    // Calendar months count from 0, so 1 is added for the stored mm.
                    ps.setInt(3, month.get(Calendar.MONTH) + 1);
                    ps.setBigDecimal(4, incoming);
                    ps.setBigDecimal(5, sums[0]);
                    ps.setBigDecimal(6, sums[1]);
                    ps.setBigDecimal(7, outgoing);
                    ps.executeUpdate();
                    incoming = outgoing;
                    month = next;
                }
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * The payments and the charges of the contract dated from (null: any) up to before to.
     */
    private BigDecimal[] sums(int contractId, Calendar from, Calendar to) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("SELECT"
            + " (SELECT COALESCE(SUM(summa), 0) FROM contract_payment WHERE cid=? AND (ISNULL(?) OR dt>=?) AND dt<?),"
            + " (SELECT COALESCE(SUM(summa), 0) FROM contract_charge WHERE cid=? AND (ISNULL(?) OR dt>=?) AND dt<?)")) {
            // Both subqueries take the same four parameters, so i steps through 0 and 4 to fill
            // 1..4 and 5..8: cid, from twice (the ISNULL test and the lower bound), then to.
            for (int i = 0; i < 8; i += 4) {
                ps.setInt(i + 1, contractId);
                ps.setDate(i + 2, TimeUtils.convertCalendarToSqlDate(from));
                ps.setDate(i + 3, TimeUtils.convertCalendarToSqlDate(from));
                ps.setDate(i + 4, TimeUtils.convertCalendarToSqlDate(to));
            }
            try (ResultSet rs = ps.executeQuery()) {
                // An aggregate select always yields one row, and COALESCE turns an empty sum into
                // 0, so both values are present even with no data.
                rs.next();
                return new BigDecimal[]{rs.getBigDecimal(1), rs.getBigDecimal(2)};
            }
        }
    }

    /**
     * Holds no resources of its own, so there is nothing to release; the connection stays with the
     * caller.
     */
    public void close() {
    }
}
