/*
 * Creates one module's use table if it is absent, then answers queries on it: whether a resource
 * has any use, whether its uses fall outside a date window, and the list of uses joined with their
 * contracts. Every statement runs on the connection given to the constructor, which the manager
 * neither opens nor closes. Queries wrap SQLException in BGException, while the constructor only
 * logs a failed table check.
 */
package seltevo.billing.server.admin.resource.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import seltevo.billing.common.TimeUtils;

/**
 * The uses of the numbers of a module that the module records (table number_resource_use_mid, which it creates);
 * resource_id links a use to its number resource.
 */
public class NumberResourceUseManager {
    private static final Logger log = Logger.getLogger(NumberResourceUseManager.class);

    private final Connection con;
    private final String tableName;

    public NumberResourceUseManager(Connection con, int mid) {
        this.con = con;
        // The name carries the module id, so each module gets its own table; mid 5 gives
        // number_resource_use_5.
        this.tableName = "number_resource_use_" + mid;
        try {
            // The resource_id key indexes the per-resource lookups made by the methods below.
            Setup.getSetup().checkAndCreatePeriodicTableName(con, tableName, "CREATE TABLE " + tableName + " ("
                + "id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, resource_id INT NOT NULL DEFAULT 0,"
                + " number VARCHAR(30) NOT NULL DEFAULT '', cid INT NOT NULL DEFAULT 0, date_reserve DATE,"
                + " reserve_comment VARCHAR(255) NOT NULL DEFAULT '', date1 DATE, date2 DATE, KEY resource_id(resource_id))");
        } catch (SQLException e) {
            // A failure is only logged, so the manager is still built and later queries on a
            // missing table raise BGException instead.
            log.error(e.getMessage(), e);
        }
    }

    public String getTableName() {
        return tableName;
    }

    public boolean wasResourceUsed(String id) throws BGException {
        // True as soon as any row references the resource; LIMIT 1 stops at the first match.
        try (PreparedStatement ps = con.prepareStatement("SELECT 1 FROM " + tableName + " WHERE resource_id=? LIMIT 1")) {
            // The id arrives as text and is converted by Utils.parseInt with 0 as its second
            // argument.
            ps.setInt(1, Utils.parseInt(id, 0));
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * Does a use of the resource (from its reserve or start) lie outside date1..date2 (null: open)?
     */
    public boolean checkResourceOutRange(int resourceId, Calendar date1, Calendar date2) throws BGException {
        // Each bound is guarded by ISNULL(?), so a null bound switches its half off; with date1
        // null and date2 set, only uses with no end or ending after date2 match, and with both
        // null nothing matches.
        try (PreparedStatement ps = con.prepareStatement("SELECT 1 FROM " + tableName + " WHERE resource_id=?"
            + " AND ((NOT ISNULL(?) AND COALESCE(date_reserve, date1)<?) OR (NOT ISNULL(?) AND (date2 IS NULL OR date2>?))) LIMIT 1")) {
            ps.setInt(1, resourceId);
            // Indexes 2 and 3 take date1 and indexes 4 and 5 take date2, one pair for the ISNULL
            // test and the comparison of each bound.
            for (int i = 2; i <= 5; i++) {
                ps.setDate(i, TimeUtils.convertCalendarToSqlDate(i < 4 ? date1 : date2));
            }
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * The uses of the resource, or of every resource for 0, in order of time.
     */
    public List<NumberResourceUse> getResourceUse(int resourceId) throws BGException {
        List<NumberResourceUse> result = new ArrayList<NumberResourceUse>();
        // Binding the same id to ?=0 makes 0 select every resource; uses sort by reserve date or
        // else start date, then by the auto-increment id, so ties keep insertion order.
        try (PreparedStatement ps = con.prepareStatement("SELECT u.*, c.title, c.comment FROM " + tableName + " AS u"
            + " LEFT JOIN contract AS c ON c.id=u.cid WHERE ?=0 OR u.resource_id=? ORDER BY COALESCE(u.date_reserve, u.date1), u.id")) {
            ps.setInt(1, resourceId);
            ps.setInt(2, resourceId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    NumberResourceUse use = new NumberResourceUse();
                    use.setId(rs.getInt("u.id"));
                    use.setResourceId(rs.getInt("u.resource_id"));
                    use.setNumber(rs.getString("u.number"));
                    use.setContractId(rs.getInt("u.cid"));
                    // These two are null for a use whose cid matches no contract, because of the
                    // left join.
                    use.setContractTitle(rs.getString("c.title"));
                    use.setContractComment(rs.getString("c.comment"));
                    use.setDateReserve(rs.getDate("u.date_reserve"));
                    use.setReserveComment(rs.getString("u.reserve_comment"));
                    use.setDateFrom(rs.getDate("u.date1"));
                    use.setDateTo(rs.getDate("u.date2"));
                    result.add(use);
                }
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
        return result;
    }
}
