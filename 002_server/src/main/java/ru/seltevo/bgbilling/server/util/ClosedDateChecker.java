package ru.seltevo.bgbilling.server.util;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

import ru.seltevo.bgbilling.common.BGException;
import seltevo.billing.common.TimeUtils;

/**
 * The closed period of each type (table closed_date; type 1 is the main one, others come from setting
 * closed.date.types): nothing dated up to the period's date may change. Reads and writes through a
 * connection of its own, so a change is committed at once.
 */
public class ClosedDateChecker {
    /**
     * One shared checker. It holds no state, and each call takes and returns its own pooled
     * connection.
     */
    private static final ClosedDateChecker instance = new ClosedDateChecker();

    public static ClosedDateChecker getInstance() {
        return instance;
    }

    /**
     * The last closed day of the type, or null when none is closed.
     */
    public Date getClosePeriodDate(int type) throws BGException {
        // Closed in finally, so the connection goes back to the pool on both the result and the
        // error path.
        Connection con = Setup.getSetup().getDBConnectionFromPool();
        try (PreparedStatement ps = con.prepareStatement("SELECT date FROM closed_date WHERE type=?")) {
            ps.setInt(1, type);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first row is read. The delete-then-insert in setClosePeriodDate keeps
                // one row per type.
                return rs.next() ? TimeUtils.convertSqlDateToDate(rs.getDate(1)) : null;
            }
        } catch (SQLException e) {
            throw new BGException(e);
        } finally {
            ServerUtils.closeConnection(con);
        }
    }

    /**
     * Closes the type's period up to the date (null opens it).
     */
    public void setClosePeriodDate(int type, Date date) throws BGException {
        Connection con = Setup.getSetup().getDBConnectionFromPool();
        // Delete runs before insert, so a type never holds two rows, whatever date it had before.
        try (PreparedStatement delete = con.prepareStatement("DELETE FROM closed_date WHERE type=?");
             PreparedStatement insert = con.prepareStatement("INSERT INTO closed_date (type, date) VALUES (?, ?)")) {
            delete.setInt(1, type);
            delete.executeUpdate();
            insert.setInt(1, type);
            // A null date is stored as a row with a null date.
            insert.setDate(2, TimeUtils.convertDateToSqlDate(date));
            insert.executeUpdate();
        } catch (SQLException e) {
            throw new BGException(e);
        } finally {
            ServerUtils.closeConnection(con);
        }
    }
}
