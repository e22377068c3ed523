/*
 * Lists the sessions of one dialup module that started within a range of dates and hours, with
 * contract title, login, start and stop, duration, cost, calling and called numbers, and traffic.
 * The rows come from the month session table chosen by the first date. They can be narrowed by IP
 * address, calling number and status, and reach the report sorted by contract, login and start.
 */
package seltevo.billing.server.reports.dialup;

import seltevo.billing.common.IPUtils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.reports.BGDataSource;
import seltevo.billing.server.reports.BGJasperReport;

import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * Лог всех сессий
 */
public class Report_Session extends BGJasperReport {

    public Report_Session() {
        this.id = "dialup_session";
    }

    @Override
    public void fillReportToStream(OutputStream out) {
        try {
            Calendar date1 = TimeUtils.parseCalendar(getStringParam("date1"), "dd.MM.yyyy");
            Calendar date2 = TimeUtils.parseCalendar(getStringParam("date2"), "dd.MM.yyyy");
            // hour1 defaults to 0 and hour2 to 23. Only the hour of date1 is set, while date2 is
            // pushed to the last millisecond of hour2, so with the defaults the range ends at the
            // very end of date2.
            int hour1 = Utils.parseInt(getStringParam("hour1"), 0);
            int hour2 = Utils.parseInt(getStringParam("hour2"), 23);
            date1.set(Calendar.HOUR_OF_DAY, hour1);
            date2.set(Calendar.HOUR_OF_DAY, hour2);
            date2.set(Calendar.MINUTE, 59);
            date2.set(Calendar.SECOND, 59);
            date2.set(Calendar.MILLISECOND, 999);

            String ip = getStringParam("ip");
            String phone = getStringParam("phone");
            // Boolean.valueOf gives true only for the text true in any case; a missing or other
            // value leaves the status filter off.
            boolean activeSession = Boolean.valueOf(getStringParam("activeSession"));
            int mid = Utils.parseInt(getStringParam("mid"), -1);

            if (date1 != null && mid > 0) {
                // Only the month table of date1 is read, so the range is searched within that one
                // month's log.
                String tableName = ServerUtils.getModuleMonthTableName("log_session", date1.getTime(), mid);
                BGDataSource data = new BGDataSource();
                Map<String, String> params = new HashMap();
                // The caption is set before the table check, so a missing table still yields a
                // report with the caption and no rows.
                params.put("addInfo", " год: "+date1.get(Calendar.YEAR)+" месяц: "+TimeUtils.monthNames[date1.get(Calendar.MONTH)]);
                if (ServerUtils.tableExists(con, tableName)) {
                    StringBuffer query = new StringBuffer();
                    query.append("SELECT contract.title, session.login_name, session.session_start, session.session_stop, session.session_time, session.session_cost, session.from_number, session.to_number, session.input_octets, session.output_octets FROM ");
                    query.append(tableName);
                    query.append(" AS session ");
                    // The LEFT JOINs keep sessions whose login or contract is not found; their
                    // contract value is then null.
                    query.append(" LEFT JOIN user_login_");
                    query.append(mid);
                    query.append(" AS login ON session.lid=login.id ");
                    query.append(" LEFT JOIN contract ON login.cid=contract.id ");
                    query.append(" WHERE session.session_start>=? AND session.session_start<=? ");
                    if (!Utils.isEmptyString(ip)) {
                        // The IP is written into the SQL as a number rather than bound, so it
                        // takes no parameter index.
                        query.append(" AND session.ipaddr="); query.append(String.valueOf(IPUtils.convertStringIPtoLong(ip))); query.append("");
                    }
                    if (!Utils.isEmptyString(phone)) {
                        // This is the only optional placeholder, which is why the phone is bound
                        // at index 3. A new placeholder placed before it would have to shift that
                        // index.
                        query.append(" AND session.from_number=?");
                    }
                    if (activeSession) {
                        // With activeSession set, only rows with status 0 are kept.
                        query.append(" AND session.status=0");
                    }
                    query.append("  ORDER BY contract.title ASC, session.login_name ASC, session.session_start ASC");

                    PreparedStatement ps = con.prepareStatement(query.toString());
                    ps.setTimestamp(1, TimeUtils.convertCalendarToTimestamp(date1));
                    ps.setTimestamp(2, TimeUtils.convertCalendarToTimestamp(date2));
                    if (!Utils.isEmptyString(phone)) {
                        ps.setString(3, phone);
                    }
                    ResultSet rs = ps.executeQuery();
                    while (rs.next()) {
                        HashMap<String, Object> row = new HashMap();
                        row.put("contract", rs.getString(1));
                        row.put("login", rs.getString("login_name"));
                        row.put("start", TimeUtils.formatTimestamp(rs.getTimestamp("session_start"), "dd.MM.yyyy HH:mm:ss"));
                        row.put("end", TimeUtils.formatTimestamp(rs.getTimestamp("session_stop"), "dd.MM.yyyy HH:mm:ss"));
                        // Duration and cost pass through the shared formatters, so the report
                        // receives text, and the octet counts are read as strings as well.
                        row.put("time", Utils.formatSessionTime(rs.getInt("session_time")));
                        row.put("cost", Utils.formatSessionCost(rs.getFloat("session_cost")));
                        row.put("from_number", rs.getString("from_number"));
                        row.put("to_number", rs.getString("to_number"));
                        row.put("input", rs.getString("input_octets"));
                        row.put("output", rs.getString("output_octets"));
                        data.addRow(row);
                    }
                    rs.close();
                    ps.close();
                }
                fillReportToStream("dialup_session", out, params, data);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
