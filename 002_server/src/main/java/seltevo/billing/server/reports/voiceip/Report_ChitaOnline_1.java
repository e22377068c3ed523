/*
 * Builds a call listing for one module from a single monthly session table, chosen by the month of
 * date1, joined with logins, contracts and destinations, with optional filters on cost,
 * destination, contract group and session type. Each result row becomes a map of display strings
 * added to the report data source, while call time and cost are summed into report parameters.
 * Aliases for each login come from a statement that getAliases prepares on first use and that is
 * closed after the row loop. When the session table is missing, the report is still filled, with
 * no rows and no totals.
 */
package seltevo.billing.server.reports.voiceip;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.reports.BGDataSource;
import seltevo.billing.server.reports.BGJasperReport;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class Report_ChitaOnline_1 extends BGJasperReport
{
    /**
     * Alias query prepared by getAliases on its first call and reused for every later row; its
     * table name holds the mid of that first call.
     */
    private PreparedStatement psGetAliases;

    public Report_ChitaOnline_1()
    {
        id = "voiceip_chitaonline_1";
    }

    @Override
    public void fillReportToStream(OutputStream out)
    {
        // An absent or unparsable mid becomes -1, which fails the guard below, so nothing at all
        // is written to out.
        int mid = Utils.parseInt(getStringParam("mid"), -1);
        Date date1 = TimeUtils.parseDate(getStringParam("date1"), "dd.MM.yyyy");
        Date date2 = TimeUtils.parseDate(getStringParam("date2"), "dd.MM.yyyy");
        // Type 0, the default, adds no direction filter; only a positive value restricts
        // session.type.
        int type = Utils.parseInt(getStringParam("type"), 0);
        // The parameter only has to be present; its value is never read.
        boolean noZero = getStringParam("no_zero") != null;
        String dests = getStringParam("dests");
        String groups = getStringParam("groups");

        if(mid > 0 && date1 != null && date2 != null)
        {
            try
            {
                BGDataSource bds = new BGDataSource();

                Map<String, String> params = new HashMap<String, String>();

                String sessionTableName = ServerUtils.getModuleMonthTableName("log_session", date1, mid);
                // Without this table the query is skipped, yet the report is still filled below
                // with an empty data source and empty params.
                if(ServerUtils.tableExists(con, sessionTableName))
                {
                    String loginTable = "user_login_" + mid;
                    String destTableName = "voiceip_dest_" + mid;
                    StringBuffer query = new StringBuffer(2000);
                    //выбираем данные
                    query.append("SELECT CONCAT( contract.title, ' (', contract.comment, ')' ), login.id, login.login, session.type, ");
                    query.append("CONCAT( session.from_number, '/', session.to_number), ");
                    query.append("dest.title, session.session_start, session.session_time, session.min_cost, session.session_cost, ");
                    query.append("contract.gr ");
                    //таблицы
                    query.append("FROM ");
                    query.append(sessionTableName); query.append(" AS session");
                    query.append(" LEFT JOIN "); query.append(loginTable); query.append(" login ON session.lid=login.id");
                    query.append(" LEFT JOIN contract ON login.cid=contract.id ");
                    query.append(" LEFT JOIN "); query.append(destTableName); query.append(" AS dest ON session.dest_code=dest.id");
                    //условие
                    query.append(" WHERE session.session_start>=? AND session.session_start<DATE_ADD( ?, INTERVAL 1 DAY ) ");
                    if(noZero)
                        query.append(" AND session.session_cost>0");
                    // comma separated destination codes, bound as parameters
                    String[] destCodes = null;
                    if(Utils.notEmptyString(dests))
                    {
                        // Each comma-separated code gets its own placeholder; for example, "5, 7"
                        // yields IN ( ?, ? ), later bound to "5" and "7" after trimming.
                        destCodes = dests.split(",");
                        query.append(" AND session.dest_code IN ( ");
                        for(int i = 0; i < destCodes.length; i++)
                        {
                            query.append(i == 0 ? "?" : ", ?");
                        }
                        query.append(" )");
                    }
                    if(Utils.notEmptyString(groups))
                    {
                        long groupMask = Utils.enumToMask(groups);
                        // A contract matches when it shares at least one bit with the mask built
                        // from the group list; the mask is a number, so it is appended directly.
                        query.append(" AND contract.gr&"); query.append(groupMask); query.append(">0");
                    }
                    if(type > 0)
                    {
                        query.append(" AND session.type="); query.append(type);
                    }
                    //сортировка
                    query.append(" ORDER BY session.session_start");
                    //наполняем данными
                    PreparedStatement ps = con.prepareStatement(query.toString());
                    // Placeholders 1 and 2 are the date bounds, and the destination codes follow
                    // from index 3, in the same order they were appended to the query.
                    ps.setDate(1, TimeUtils.convertDateToSqlDate(date1));
                    ps.setDate(2, TimeUtils.convertDateToSqlDate(date2));
                    if(destCodes != null)
                    {
                        for(int i = 0; i < destCodes.length; i++)
                        {
                            ps.setString(3 + i, destCodes[i].trim());
                        }
                    }
                    ResultSet rs = ps.executeQuery();
                    double summa = 0.0;
                    int summTime = 0;
                    while(rs.next())
                    {
                        HashMap<String, Object> row = new HashMap<String, Object>(10);
                        row.put("col1", rs.getString(1));
                        // The login id in column 2 serves only for the alias lookup; for example,
                        // login "a" with aliases x and y shows as "a (x, y)", and with none as "a
                        // ()".
                        row.put("col2", rs.getString(3)+" ("+getAliases(con, mid, rs.getInt(2))+")");
                        // Session type 1 shows as "<<"; every other value shows as ">>".
                        row.put("col3", rs.getInt(4) == 1 ? "<<" : ">>");
                        row.put("col4", rs.getString(5));
                        row.put("col5", rs.getString(6));
                        row.put("col6", TimeUtils.formatTimestamp(rs.getTimestamp(7), "dd HH:mm:ss"));
                        row.put("col7", Utils.formatSessionTime(rs.getInt(8)));
                        row.put("col8", Utils.formatCost(rs.getFloat(9)));
                        row.put("col9", Utils.formatCost(rs.getFloat(10)));
                        bds.addRow(row);
                        // Totals come from the raw columns, not the formatted cells, so they are
                        // exact sums of seconds and cost across all rows.
                        summTime += rs.getInt(8);
                        summa += rs.getDouble(10);
                    }
                    rs.close();
                    ps.close();
                    // The field is still null when the query returned no rows, because getAliases
                    // was never called.
                    if(psGetAliases != null)
                        psGetAliases.close();
                    params.put("count", String.valueOf(bds.rows()));
                    params.put("summa", Utils.formatCost((float)summa));
                    params.put("summa_time", Utils.formatSessionTime(summTime));
                }
                // Runs whether or not the session table existed.
                fillReportToStream( "voiceip_chitaonline_1", out, params, bds );
            }
            catch (Exception ex)
            {
                // Any failure is printed and swallowed, so the caller sees no exception, and out
                // may hold no report.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Returns the aliases of login lid, joined with ", ", or an empty string when there are none;
     * the mid argument is used only when the statement is first prepared.
     */
    private String getAliases(Connection con, int mid, int lid )
            throws Exception
    {
        StringBuffer result = new StringBuffer(150);
        if(psGetAliases == null)
        {
            String query = "SELECT login_alias FROM user_alias_"+mid+ " WHERE login_id=?";
            psGetAliases = con.prepareStatement(query);
        }
        psGetAliases.setInt(1, lid);
        ResultSet rs = psGetAliases.executeQuery();
        while(rs.next())
        {
            // The separator goes only between entries, so one alias gives no trailing comma.
            if(result.length() != 0)
                    result.append(", ");
            result.append(rs.getString(1));
        }
        rs.close();
        return result.toString();
    }
}
