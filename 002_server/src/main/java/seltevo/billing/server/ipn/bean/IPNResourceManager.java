/*
 * Keeps address ranges and their uses for one module, asking createTable for both tables on
 * construction. Free addresses come from subtracting the day's uses, sorted by start, from each
 * open range in Java. Busy and full listings are queries that keep the rows overlapping an address
 * window made by bounds. Queries go through prepare, which binds Calendars as SQL dates, and rows
 * go through getRanges, which reads seven named columns.
 */
package seltevo.billing.server.ipn.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;
import seltevo.billing.common.IPUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.resource.bean.ResourceManager;
import seltevo.billing.server.admin.resource.bean.ip.IPResourceRange;
import seltevo.billing.server.admin.resource.bean.ip.IPResourceRangeUse;

/**
 * The address ranges of an IP module (table ip_resource_mid) and their uses by the module's items (table
 * ip_resource_use_mid, resource_id links a use to its range); it creates both. Category 0 means every category.
 * An address filter is the net ip1 with a mask of ip2 bits in mask mode, else the addresses ip1..ip2 (0: open).
 */
public class IPNResourceManager extends ResourceManager<IPResourceRange> {
    private final String useTableName;

    public IPNResourceManager(Connection con, int mid) {
        super(con, mid, "ip_resource_" + mid);
        useTableName = "ip_resource_use_" + mid;
        // ip1 and ip2 are BIGINT so addresses up to 0xFFFFFFFF fit as positive values.
        createTable(tableName, "id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, category_id INT NOT NULL DEFAULT 0,"
            + " ip1 BIGINT NOT NULL, ip2 BIGINT NOT NULL, date1 DATE, date2 DATE");
        createTable(useTableName, "id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, resource_id INT NOT NULL DEFAULT 0,"
            + " item_id INT NOT NULL DEFAULT 0, cid INT NOT NULL DEFAULT 0, ip1 BIGINT NOT NULL, ip2 BIGINT NOT NULL,"
            + " date1 DATE, date2 DATE, KEY resource_id(resource_id)");
    }

    /**
     * The addresses of the ranges open on the date (null: today) that no use holds then, as ranges with the id and
     * period of their resource.
     */
    public Iterable<IPResourceRange> getFreeResourceIterator(int categoryId, Calendar date) throws BGException {
        Calendar day = date != null ? date : new GregorianCalendar();
        List<IPResourceRange> result = new ArrayList<IPResourceRange>();
        // The day's uses are read once, sorted by start, and scanned for each range; a use with
        // NULL date1 never matches date1<=?.
        List<IPResourceRange> uses = getRanges("SELECT u.*, 0 AS category_id FROM " + useTableName + " AS u"
            + " WHERE u.date1<=? AND (u.date2 IS NULL OR u.date2>=?) ORDER BY u.ip1", day, day);
        // ?=0 lets category 0 match every category, so the id is bound twice.
        for (IPResourceRange resource : getRanges("SELECT *, 0 AS item_id FROM " + tableName + " WHERE (?=0 OR category_id=?)"
            + " AND (date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?) ORDER BY ip1", categoryId, categoryId, day, day)) {
            // next is the first address not yet known to be busy. Example: a range 10..20 with
            // uses 12..13 and 16..25. The first use emits 10..11 and moves next to 14, the second
            // emits 14..15 and moves next to 26, and no tail remains.
            long next = resource.getIp1();
            for (IPResourceRange use : uses) {
                // A use ending before next is skipped; one starting before next but reaching past
                // it only moves next, so overlapping uses give no duplicate gaps.
                if (use.getIp2() >= next && use.getIp1() <= resource.getIp2()) {
                    if (use.getIp1() > next) {
                        result.add(part(resource, next, use.getIp1() - 1));
                    }
                    next = use.getIp2() + 1;
                }
            }
            // The tail after the last overlapping use, or the whole range when none overlaps.
            if (next <= resource.getIp2()) {
                result.add(part(resource, next, resource.getIp2()));
            }
        }
        return result;
    }

    /**
     * The uses on the date (null: today) of the ranges of the category within the filter: the resource's id with the
     * use's addresses, period and item.
     */
    public Iterable<IPResourceRange> getBusyResourceIterator(int categoryId, Calendar date, long ip1, long ip2, boolean maskMode) throws BGException {
        Calendar day = date != null ? date : new GregorianCalendar();
        long[] bounds = bounds(ip1, ip2, maskMode);
        // A use overlaps the filter when it starts at or before the high bound and ends at or
        // after the low one, hence bounds[1] before bounds[0]. r.id makes each result carry its
        // range's id.
        return getRanges("SELECT r.id, r.category_id, u.ip1, u.ip2, u.date1, u.date2, u.item_id FROM " + useTableName + " AS u"
            + " JOIN " + tableName + " AS r ON r.id=u.resource_id"
            + " WHERE (?=0 OR r.category_id=?) AND u.date1<=? AND (u.date2 IS NULL OR u.date2>=?) AND u.ip1<=? AND u.ip2>=? ORDER BY u.ip1",
            categoryId, categoryId, day, day, bounds[1], bounds[0]);
    }

    public Iterable<IPResourceRange> getResourceIterator(int categoryId, long ip1, long ip2, boolean maskMode) throws BGException {
        long[] bounds = bounds(ip1, ip2, maskMode);
        return getRanges("SELECT *, 0 AS item_id FROM " + tableName + " WHERE (?=0 OR category_id=?) AND ip1<=? AND ip2>=? ORDER BY ip1, date1",
            categoryId, categoryId, bounds[1], bounds[0]);
    }

    /**
     * Refuses addresses of a range that is still open on the date or later.
     */
    public void checkResource(long ip1, long ip2, Calendar date) throws BGException {
        // Overlap with ip1..ip2 is tested by binding ip2 then ip1; a range counts when its end is
        // null or not before the date.
        List<IPResourceRange> ranges = getRanges("SELECT *, 0 AS item_id FROM " + tableName
            + " WHERE ip1<=? AND ip2>=? AND (date2 IS NULL OR date2>=?)", ip2, ip1, date);
        if (!ranges.isEmpty()) {
            IPResourceRange range = ranges.get(0);
            throw new BGException("Адреса " + IPUtils.convertLongIpToString(ip1) + "-" + IPUtils.convertLongIpToString(ip2)
                + " пересекаются с ресурсом " + IPUtils.convertLongIpToString(range.getIp1()) + "-"
                + IPUtils.convertLongIpToString(range.getIp2()) + " (" + TimeUtils.formatPeriod(range.getDateFrom(), range.getDateTo()) + ")");
        }
    }

    public void addResources(int categoryId, Calendar date, long ip1, long ip2) throws BGException {
        // Only the start date is set, so date2 stays null and the range is open.
        update("INSERT INTO " + tableName + " (category_id, ip1, ip2, date1) VALUES (?, ?, ?, ?)", categoryId, ip1, ip2, date);
    }

    public boolean wasResourceUsed(String id) throws BGException {
        return !getRanges("SELECT *, 0 AS category_id FROM " + useTableName + " WHERE resource_id=? LIMIT 1", Utils.parseInt(id, 0)).isEmpty();
    }

    public void deleteResource(String id) throws BGException {
        update("DELETE FROM " + tableName + " WHERE id=?", Utils.parseInt(id, 0));
    }

    public List<IPResourceRange> getResourceListByIds(String ids) throws BGException {
        // FIND_IN_SET takes the ids as one comma string, rebuilt from the integer list so only
        // integer ids reach it.
        return getRanges("SELECT *, 0 AS item_id FROM " + tableName + " WHERE FIND_IN_SET(id, ?)", Utils.toString(Utils.toIntegerList(ids)));
    }

    /**
     * Does a use of the resource lie outside date1..date2 (null: open)?
     */
    public boolean checkResourceOutRange(int id, Calendar date1, Calendar date2) throws BGException {
        // Each date is bound twice, once for the ISNULL(?) that turns its test off when null. With
        // date1 = D and date2 null, only uses starting before D count; with date2 set, a use with
        // no end counts as outside.
        return !getRanges("SELECT *, 0 AS category_id FROM " + useTableName + " WHERE resource_id=?"
            + " AND ((NOT ISNULL(?) AND date1<?) OR (NOT ISNULL(?) AND (date2 IS NULL OR date2>?))) LIMIT 1",
            id, date1, date1, date2, date2).isEmpty();
    }

    public void updateResourcePeriod(String ids, Calendar date1, Calendar date2) throws BGException {
        update("UPDATE " + tableName + " SET date1=?, date2=? WHERE FIND_IN_SET(id, ?)", date1, date2, Utils.toString(Utils.toIntegerList(ids)));
    }

    /**
     * The uses of the resource, of the item when it is given and within ip1..ip2 when both are given.
     */
    public List<IPResourceRangeUse> getResourceUse(int resourceId, int itemId, long ip1, long ip2) throws BGException {
        List<IPResourceRangeUse> result = new ArrayList<IPResourceRangeUse>();
        // Item 0 drops the item filter, and 0 at either end drops the address filter; otherwise a
        // use must overlap ip1..ip2. The left join keeps uses with no contract row.
        try (PreparedStatement ps = prepare("SELECT u.*, c.title, c.comment FROM " + useTableName + " AS u LEFT JOIN contract AS c ON c.id=u.cid"
            + " WHERE u.resource_id=? AND (?=0 OR u.item_id=?) AND (?=0 OR ?=0 OR (u.ip1<=? AND u.ip2>=?)) ORDER BY u.date1, u.id",
            resourceId, itemId, itemId, ip1, ip2, ip2, ip1);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                IPResourceRangeUse use = new IPResourceRangeUse();
                use.setId(rs.getInt("u.id"));
                use.setResourceId(rs.getInt("u.resource_id"));
                use.setItemId(rs.getInt("u.item_id"));
                use.setContractId(rs.getInt("u.cid"));
                use.setContractTitle(rs.getString("c.title"));
                use.setContractComment(rs.getString("c.comment"));
                use.setIp1(rs.getLong("u.ip1"));
                use.setIp2(rs.getLong("u.ip2"));
                use.setDateFrom(rs.getDate("u.date1"));
                use.setDateTo(rs.getDate("u.date2"));
                result.add(use);
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
        return result;
    }

    /**
     * Links each use to the range that holds its addresses and whose period holds its start.
     */
    @Override
    public void syncResourceUse() throws BGException {
        // A range qualifies when it holds all of the use's addresses and its period holds the
        // use's start. Among several, the latest date1 wins; with none, resource_id becomes 0. A
        // range with NULL date1 never qualifies.
        update("UPDATE " + useTableName + " AS u SET resource_id=COALESCE((SELECT r.id FROM " + tableName + " AS r"
            + " WHERE r.ip1<=u.ip1 AND u.ip2<=r.ip2 AND r.date1<=u.date1 AND (r.date2 IS NULL OR r.date2>=u.date1)"
            + " ORDER BY r.date1 DESC LIMIT 1), 0)");
    }

    private static long[] bounds(long ip1, long ip2, boolean maskMode) {
        if (maskMode && ip1 > 0) {
            IPUtils.Netv4 net = IPUtils.getNet(ip1, (short) ip2);
            return new long[]{net.network, net.network | ~net.netmask & 0xFFFFFFFFL};
        }
        // Otherwise a nonpositive end opens that side to 0 or 0xFFFFFFFF, and mask mode with net 0
        // takes the whole space whatever ip2 is.
        return new long[]{maskMode || ip1 <= 0 ? 0 : ip1, maskMode || ip2 <= 0 ? 0xFFFFFFFFL : ip2};
    }

    private static IPResourceRange part(IPResourceRange resource, long ip1, long ip2) {
        IPResourceRange result = new IPResourceRange();
        result.setId(resource.getId());
        result.setCategoryId(resource.getCategoryId());
        result.setIp1(ip1);
        result.setIp2(ip2);
        result.setDateFrom(resource.getDateFrom());
        result.setDateTo(resource.getDateTo());
        return result;
    }

    private PreparedStatement prepare(String query, Object... params) throws SQLException {
        PreparedStatement ps = con.prepareStatement(query);
        for (int i = 0; i < params.length; i++) {
            // Calendars become SQL dates without the time; null is not a Calendar and is bound as
            // is, which the ISNULL(?) tests depend on.
            ps.setObject(i + 1, params[i] instanceof Calendar ? TimeUtils.convertCalendarToSqlDate((Calendar) params[i]) : params[i]);
        }
        return ps;
    }

    private void update(String query, Object... params) throws BGException {
        try (PreparedStatement ps = prepare(query, params)) {
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * Ranges from rows with id, category_id, ip1, ip2, date1, date2 and item_id.
     */
    private List<IPResourceRange> getRanges(String query, Object... params) throws BGException {
        List<IPResourceRange> result = new ArrayList<IPResourceRange>();
        try (PreparedStatement ps = prepare(query, params); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                IPResourceRange range = new IPResourceRange();
                // Columns are read by name, so queries must supply all seven; hence the 0 AS
                // item_id or 0 AS category_id alias for the one a table lacks.
                range.setId(rs.getInt("id"));
                range.setCategoryId(rs.getInt("category_id"));
                range.setIp1(rs.getLong("ip1"));
                range.setIp2(rs.getLong("ip2"));
                range.setDateFrom(rs.getDate("date1"));
                range.setDateTo(rs.getDate("date2"));
                range.setItemId(rs.getInt("item_id"));
                result.add(range);
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
        return result;
    }
}
