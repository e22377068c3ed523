/*
 * Manages the numbers of one module and answers which of them are free, busy, reserved or last
 * used on a day. Each list method reads every resource of the category through getResources, which
 * filters bounds and day in Java, then reads all uses once through getUses, grouped by resource
 * id; busy and reserved pick the deciding use, and fill copies its details onto the resource.
 * Writes go straight to the table, and syncResourceUse relinks the use rows to resources by number
 * and date.
 */
package seltevo.billing.server.admin.resource.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import seltevo.billing.common.TimeUtils;

/**
 * The numbers of a module (table number_resource_mid, which it creates). On a day a number is busy when a use runs
 * then, reserved when a use is reserved but not started, else free; category 0 means every category and the bounds
 * from, to (null: open) compare numbers as numbers.
 */
public class NumberResourceManager extends ResourceManager<NumberResource> {
    private final NumberResourceUseManager useManager;

    public NumberResourceManager(Connection con, int mid) {
        // Each module gets its own table, e.g. mid 5 gives number_resource_5.
        super(con, mid, "number_resource_" + mid);
        createTable(tableName, "id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, category_id INT NOT NULL DEFAULT 0,"
            + " number VARCHAR(30) NOT NULL, date1 DATE, date2 DATE, KEY number(number)");
        // Built on the same connection and module, so its table is the one syncResourceUse joins
        // with.
        useManager = new NumberResourceUseManager(con, mid);
    }

    public List<NumberResource> getFreeNumberList(int categoryId, Calendar date, String from, String to, boolean reserve) throws BGException {
        List<NumberResource> result = new ArrayList<NumberResource>();
        Map<Integer, List<NumberResourceUse>> uses = getUses();
        for (NumberResource resource : getResources(categoryId, from, to, day(date))) {
            NumberResourceUse reserved = reserved(uses.get(resource.getId()), day(date));
            // A number counts when no use runs on the day; a reserved one is kept only when
            // reserve is true, and it then carries the reserving use's details. A null date means
            // the current time, through day.
            if (busy(uses.get(resource.getId()), day(date)) == null && (reserved == null || reserve)) {
                result.add(fill(resource, reserved));
            }
        }
        return result;
    }

    public List<NumberResource> getBusyNumberList(int categoryId, Calendar date, String from, String to, boolean reserve) throws BGException {
        List<NumberResource> result = new ArrayList<NumberResource>();
        Map<Integer, List<NumberResourceUse>> uses = getUses();
        for (NumberResource resource : getResources(categoryId, from, to, day(date))) {
            NumberResourceUse use = busy(uses.get(resource.getId()), day(date));
            // A running use wins over a reservation; the reservation is looked at only when
            // reserve asks for reserved numbers too.
            if (use == null && reserve) {
                use = reserved(uses.get(resource.getId()), day(date));
            }
            if (use != null) {
                result.add(fill(resource, use));
            }
        }
        return result;
    }

    public List<NumberResource> getReservedNumberList(int categoryId, Calendar date, String from, String to) throws BGException {
        List<NumberResource> result = new ArrayList<NumberResource>();
        Map<Integer, List<NumberResourceUse>> uses = getUses();
        for (NumberResource resource : getResources(categoryId, from, to, day(date))) {
            NumberResourceUse use = reserved(uses.get(resource.getId()), day(date));
            if (use != null) {
                result.add(fill(resource, use));
            }
        }
        return result;
    }

    /**
     * The numbers free now that were used, with their last use, when it ended by onDate (null: any time).
     */
    public List<NumberResource> getLastUseNumberList(int categoryId, Calendar now, String from, String to, Calendar onDate) throws BGException {
        List<NumberResource> result = new ArrayList<NumberResource>();
        Map<Integer, List<NumberResourceUse>> uses = getUses();
        // Unlike the other lists, now is used as given and is not replaced by the current time
        // when null.
        for (NumberResource resource : getResources(categoryId, from, to, now)) {
            List<NumberResourceUse> list = uses.get(resource.getId());
            if (list == null || busy(list, now) != null || reserved(list, now) != null) {
                continue;
            }
            NumberResourceUse last = null;
            for (NumberResourceUse use : list) {
                // Open-ended uses are skipped and the latest end wins, e.g. uses ending day 10 and
                // day 20 give the one ending day 20.
                if (use.getDateTo() != null && (last == null || use.getDateTo().after(last.getDateTo()))) {
                    last = use;
                }
            }
            // With the last use ending day 20, an onDate of day 25 keeps the number and day 15
            // drops it.
            if (last != null && (onDate == null || !TimeUtils.dateBefore(onDate.getTime(), last.getDateTo()))) {
                result.add(fill(resource, last));
            }
        }
        return result;
    }

    public List<NumberResource> getResourceList(int categoryId, String from, String to) throws BGException {
        return getResources(categoryId, from, to, null);
    }

    /**
     * Every number's resources by the number.
     */
    public Map<String, List<NumberResource>> getNumberResourceMap() throws BGException {
        Map<String, List<NumberResource>> result = new HashMap<String, List<NumberResource>>();
        for (NumberResource resource : getResources(0, null, null, null)) {
            // One number can have several resources, one per period, so each key maps to a list in
            // getResources' order.
            result.computeIfAbsent(resource.getNumber(), k -> new ArrayList<NumberResource>()).add(resource);
        }
        return result;
    }

    public List<NumberResource> getResourceListByIds(String ids) throws BGException {
        List<NumberResource> result = new ArrayList<NumberResource>();
        try (PreparedStatement ps = con.prepareStatement("SELECT * FROM " + tableName + " WHERE FIND_IN_SET(id, ?)")) {
            // The ids are parsed to integers and joined back into one string for MySQL's
            // FIND_IN_SET; with no ORDER BY, the result follows the database's order, not the
            // input's.
            ps.setString(1, Utils.toString(Utils.toIntegerList(ids)));
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(getResource(rs));
                }
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
        return result;
    }

    /**
     * Inserts a resource whose id is 0 or less and sets its id, else updates it.
     */
    public void updateResource(NumberResource resource) throws BGException {
        // An id of 0 or less means a new row, e.g. a fresh bean with id 0 is inserted and then
        // gets the generated id.
        boolean insert = resource.getId() <= 0;
        try (PreparedStatement ps = con.prepareStatement(insert
            ? "INSERT INTO " + tableName + " (category_id, number, date1, date2) VALUES (?, ?, ?, ?)"
            : "UPDATE " + tableName + " SET category_id=?, number=?, date1=?, date2=? WHERE id=?", Statement.RETURN_GENERATED_KEYS)) {
            ps.setInt(1, resource.getCategoryId());
            ps.setString(2, resource.getNumber());
            ps.setDate(3, TimeUtils.convertDateToSqlDate(resource.getDateFrom()));
            ps.setDate(4, TimeUtils.convertDateToSqlDate(resource.getDateTo()));
            if (!insert) {
                ps.setInt(5, resource.getId());
            }
            ps.executeUpdate();
            if (insert) {
                // Generated keys are requested for updates too, but read only after an insert.
                resource.setId(ServerUtils.lastInsertId(ps));
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    public void deleteResource(String id) throws BGException {
        try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + tableName + " WHERE id=?")) {
            // An unparsable id becomes 0, which AUTO_INCREMENT does not hand out, so such a call
            // deletes nothing.
            ps.setInt(1, Utils.parseInt(id, 0));
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    public void updateResourcePeriod(String ids, Calendar date1, Calendar date2) throws BGException {
        try (PreparedStatement ps = con.prepareStatement("UPDATE " + tableName + " SET date1=?, date2=? WHERE FIND_IN_SET(id, ?)")) {
            ps.setDate(1, TimeUtils.convertCalendarToSqlDate(date1));
            ps.setDate(2, TimeUtils.convertCalendarToSqlDate(date2));
            ps.setString(3, Utils.toString(Utils.toIntegerList(ids)));
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * Links each use to the resource of its number whose period holds the use's reserve or start.
     */
    @Override
    public void syncResourceUse() throws BGException {
        // Each use is keyed on its reserve date, or on its start when it has none; among resources
        // of the same number whose period holds that day, the latest date1 wins, and with none the
        // use gets 0. E.g. resources from day 1 to 30 and from day 31 open: a use reserved on day
        // 35 goes to the second. A null date1 never matches.
        try (PreparedStatement ps = con.prepareStatement("UPDATE " + useManager.getTableName() + " AS u SET resource_id=COALESCE("
            + "(SELECT r.id FROM " + tableName + " AS r WHERE r.number=u.number AND r.date1<=COALESCE(u.date_reserve, u.date1)"
            + " AND (r.date2 IS NULL OR r.date2>=COALESCE(u.date_reserve, u.date1)) ORDER BY r.date1 DESC LIMIT 1), 0)")) {
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * The resources of the category and bounds, those of the day only when it is given, in order of number.
     */
    private List<NumberResource> getResources(int categoryId, String from, String to, Calendar day) throws BGException {
        List<NumberResource> result = new ArrayList<NumberResource>();
        try (PreparedStatement ps = con.prepareStatement("SELECT * FROM " + tableName
            + " WHERE (?=0 OR category_id=?) ORDER BY LENGTH(number), number, date1")) {
            ps.setInt(1, categoryId);
            ps.setInt(2, categoryId);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    NumberResource resource = getResource(rs);
                    // A non-numeric number parses to -1, so any nonblank from that parses to 0 or
                    // more drops it; blank bounds are ignored, e.g. from "100" to "199" keeps
                    // "150" and drops "1500".
                    long number = Utils.parseLong(resource.getNumber(), -1);
                    if ((Utils.isBlankString(from) || number >= Utils.parseLong(from, 0))
                        && (Utils.isBlankString(to) || number <= Utils.parseLong(to, 0))
                        && (day == null || TimeUtils.dateInRange(day, TimeUtils.convertDateToCalendar(resource.getDateFrom()),
                            TimeUtils.convertDateToCalendar(resource.getDateTo())))) {
                        result.add(resource);
                    }
                }
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
        return result;
    }

    private NumberResource getResource(ResultSet rs) throws SQLException {
        NumberResource resource = new NumberResource();
        resource.setId(rs.getInt("id"));
        resource.setCategoryId(rs.getInt("category_id"));
        resource.setNumber(rs.getString("number"));
        resource.setDateFrom(rs.getDate("date1"));
        resource.setDateTo(rs.getDate("date2"));
        return resource;
    }

    private Map<Integer, List<NumberResourceUse>> getUses() throws BGException {
        Map<Integer, List<NumberResourceUse>> result = new LinkedHashMap<Integer, List<NumberResourceUse>>();
        // All uses are loaded on each call; uses that syncResourceUse could not link gather under
        // 0, which no AUTO_INCREMENT resource id matches.
        for (NumberResourceUse use : useManager.getResourceUse(0)) {
            result.computeIfAbsent(use.getResourceId(), k -> new ArrayList<NumberResourceUse>()).add(use);
        }
        return result;
    }

    private static Calendar day(Calendar date) {
        return date != null ? date : new GregorianCalendar();
    }

    private static NumberResourceUse busy(List<NumberResourceUse> uses, Calendar day) {
        for (NumberResourceUse use : uses != null ? uses : new ArrayList<NumberResourceUse>()) {
            // Uses with no start are never busy; the first use whose period holds the day, as
            // TimeUtils.dateInRange judges it, is returned.
            if (use.getDateFrom() != null && TimeUtils.dateInRange(day, TimeUtils.convertDateToCalendar(use.getDateFrom()),
                TimeUtils.convertDateToCalendar(use.getDateTo()))) {
                return use;
            }
        }
        return null;
    }

    private static NumberResourceUse reserved(List<NumberResourceUse> uses, Calendar day) {
        for (NumberResourceUse use : uses != null ? uses : new ArrayList<NumberResourceUse>()) {
            Date start = use.getDateFrom();
            // Reserved means the reserve date is not after the day and the use has not started by
            // then, e.g. with reserve day 3 and start day 10, day 2 gives no and day 5 gives yes.
            if (use.getDateReserve() != null && !TimeUtils.dateBefore(day.getTime(), use.getDateReserve())
                && (start == null || TimeUtils.dateBefore(day.getTime(), start))) {
                return use;
            }
        }
        return null;
    }

    private static NumberResource fill(NumberResource resource, NumberResourceUse use) {
        // Changes and returns the same object; getResources builds new beans on every call, so
        // these details never leak into another list.
        if (use != null) {
            resource.setContractTitle(use.getContractTitle());
            resource.setContractComment(use.getContractComment());
            resource.setDateReserve(use.getDateReserve());
            resource.setReserveComment(use.getReserveComment());
        }
        return resource;
    }
}
