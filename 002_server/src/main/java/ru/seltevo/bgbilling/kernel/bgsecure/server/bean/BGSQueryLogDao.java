/*
 * Reads one page of the request log for a day range from the monthly query_log tables, over the
 * slave connection. getLogTable builds one WHERE clause from the filters, repeats it on every
 * month table that exists, and joins the copies with UNION ALL. The outer query sorts and pages
 * the union and adds the user name, contract title and action description. Placeholders are bound
 * in exactly the order the WHERE text lists them, once per table. Then Page reads the total row
 * count from the same connection.
 */
package ru.seltevo.bgbilling.kernel.bgsecure.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ConnectionSet;

/**
 * Reads the query log: the month tables query_log_yyyyMM (user, ip, dt, query, cid, module, action) of
 * the period, through the slave connection.
 */
public class BGSQueryLogDao {

    /**
     * One page of the requests of the period (days; a missing date is today), oldest first.
     *
     * @param userId the user, or below 0 for any
     * @param cids comma list of contract ids, or null
     * @param actions comma list of user_module_action ids, or null
     * @param parameter with pvalue, the text "parameter=pvalue" the query holds; with a blank parameter
     *        pvalue alone; a regular expression when isRegexp
     */
    public static List<BGSQueryLogEntry> getLogTable(ConnectionSet connectionSet, Period period, int userId, String cids,
                                                     String actions, String parameter, String pvalue, boolean isRegexp,
                                                     Page page) throws SQLException {
        Connection con = connectionSet.getSlaveConnection();
        Date dateFrom = period.getDateFrom() != null ? period.getDateFrom() : new Date();
        Date dateTo = period.getDateTo() != null ? period.getDateTo() : new Date();
        // Comma lists become integer lists, and their sizes decide both the number of placeholders
        // and the number of values bound.
        List<Integer> cidList = Utils.toIntegerList(cids);
        List<Integer> actionList = Utils.toIntegerList(actions);
        // With parameter "cid" and pvalue "5" the search text is "cid=5". With a blank parameter
        // it is pvalue alone.
        String text = Utils.notBlankString(parameter) ? parameter + "=" + pvalue : pvalue;

        // The upper bound is the day after dateTo, not included, so all requests on dateTo count,
        // whatever their time.
        StringBuilder where = new StringBuilder(" WHERE q.dt>=? AND q.dt<DATE_ADD(?, INTERVAL 1 DAY)");
        if (userId >= 0) {
            where.append(" AND q.user=?");
        }
        if (cidList.size() > 0) {
            where.append(" AND q.cid IN (").append(marks(cidList.size())).append(")");
        }
        if (actionList.size() > 0) {
            where.append(" AND EXISTS (SELECT 1 FROM user_module_action AS a WHERE a.module=q.module")
                .append(" AND a.action=q.action AND a.id IN (").append(marks(actionList.size())).append("))");
        }
        if (Utils.notEmptyString(text)) {
            where.append(isRegexp ? " AND q.query REGEXP ?" : " AND q.query LIKE ?");
        }

        StringBuilder union = new StringBuilder();
        int tables = 0;
        // Moving dateFrom to the start of its month makes its month count too: a range from the
        // 15th of one month to the 3rd of the month two later checks three tables.
        Calendar month = TimeUtils.convertDateToCalendar(dateFrom);
        month.set(Calendar.DAY_OF_MONTH, 1);
        month.set(Calendar.HOUR_OF_DAY, 0);
        month.set(Calendar.MINUTE, 0);
        month.set(Calendar.SECOND, 0);
        month.set(Calendar.MILLISECOND, 0);
        while (!month.getTime().after(dateTo)) {
            String table = ServerUtils.getMonthTableName("query_log", month.getTime());
            // Months with no table are skipped, so a period partly before logging began still
            // returns the rest.
            if (ServerUtils.tableExists(con, table)) {
                // UNION ALL keeps every row without removing duplicates. Only the second and later
                // parts get the separator.
                union.append(tables++ > 0 ? " UNION ALL " : "")
                    .append("SELECT q.dt, q.user, q.ip, q.cid, q.module, q.action, q.query FROM ").append(table)
                    .append(" AS q").append(where);
            }
            month.add(Calendar.MONTH, 1);
        }

        List<BGSQueryLogEntry> result = new ArrayList<BGSQueryLogEntry>();
        // With no table in range, no SQL is sent and the page records zero rows.
        if (tables == 0) {
            page.setRecordCount(0);
            return result;
        }
        // SQL_CALC_FOUND_ROWS lets processFoundRows read the total before LIMIT. The subquery
        // takes the first matching action description.
        String query = "SELECT SQL_CALC_FOUND_ROWS l.dt, u.name, l.ip, c.title, l.module, l.action, l.query,"
            + " (SELECT a.description FROM user_module_action AS a WHERE a.module=l.module AND a.action=l.action LIMIT 1)"
            + " FROM (" + union + ") AS l LEFT JOIN user AS u ON u.id=l.user LEFT JOIN contract AS c ON c.id=l.cid"
            + " ORDER BY l.dt LIMIT ?, ?";
        try (PreparedStatement ps = con.prepareStatement(query)) {
            int index = 1;
            // Each union part repeats the WHERE placeholders, so they are bound once per table.
            // With two tables, a user, two cids and no text, that gives 2×5 values, and LIMIT then
            // takes indexes 11 and 12.
            for (int i = 0; i < tables; i++) {
                ps.setDate(index++, TimeUtils.convertDateToSqlDate(dateFrom));
                ps.setDate(index++, TimeUtils.convertDateToSqlDate(dateTo));
                if (userId >= 0) {
                    ps.setInt(index++, userId);
                }
                for (Integer cid : cidList) {
                    ps.setInt(index++, cid);
                }
                for (Integer action : actionList) {
                    ps.setInt(index++, action);
                }
                if (Utils.notEmptyString(text)) {
                    // A regular expression is passed as given. Plain text is wrapped in % for a
                    // contains-match.
                    ps.setString(index++, isRegexp ? text : "%" + text + "%");
                }
            }
            ps.setInt(index++, page.getPageFirstRecordNumber());
            ps.setInt(index, page.getPageSize());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    BGSQueryLogEntry entry = new BGSQueryLogEntry();
                    entry.setDate(rs.getTimestamp(1));
                    entry.setUserName(rs.getString(2));
                    entry.setRemoteAddr(rs.getString(3));
                    entry.setContractTitle(rs.getString(4));
                    entry.setModuleName(rs.getString(5));
                    // When the action has no description in user_module_action, the raw action
                    // value is shown.
                    entry.setActionTitle(rs.getString(8) != null ? rs.getString(8) : rs.getString(6));
                    entry.setQueryString(rs.getString(7));
                    result.add(entry);
                }
            }
        }
        // Called on the same connection right after the query, which found-rows counting needs.
        page.processFoundRows(con);
        return result;
    }

    /**
     * Builds the placeholder list for IN: count 3 gives "?,?,?". Callers pass only positive
     * counts.
     */
    private static String marks(int count) {
        StringBuilder result = new StringBuilder("?");
        for (int i = 1; i < count; i++) {
            result.append(",?");
        }
        return result.toString();
    }
}
