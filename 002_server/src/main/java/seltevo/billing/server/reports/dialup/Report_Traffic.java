/*
 * Sums session-detail amounts per service over a date and optional hour range, for contracts in
 * the selected groups, and reports each service in whole megabytes or hours plus an overall sum.
 * Only date1's monthly table is read, so the range is limited to that month's data. Nothing is
 * written unless date1, the group list and a positive mid are given. Errors are printed and
 * swallowed rather than thrown.
 */
package seltevo.billing.server.reports.dialup;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.reports.BGDataSource;
import seltevo.billing.server.reports.BGJasperReport;

import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class Report_Traffic extends BGJasperReport
{
    public Report_Traffic()
    {
        this.id = "dialup_traffic";
    }

    @Override
    public void fillReportToStream(OutputStream out)
    {
        try
        {
            Calendar date1 = TimeUtils.parseCalendar(getStringParam("date1"), "dd.MM.yyyy");
            Calendar date2 = TimeUtils.parseCalendar(getStringParam("date2"), "dd.MM.yyyy");
            int hour1 = Utils.parseInt(getStringParam("hour1"), -1);
            int hour2 = Utils.parseInt(getStringParam("hour2"), -1);
            String groups = getStringParam("gr");
            String sids = getStringParam("sids");
            // Mode 1 reports megabytes; any other value reports hours.
            int mode = Utils.parseInt(getStringParam("mode"), 1);

            int mid = Utils.parseInt(getStringParam("mid"), -1);

            if (date1 != null && groups != null && mid > 0)
            {
                String tableName = ServerUtils.getModuleMonthTableName("session_detail", date1.getTime(), mid);

                BGDataSource data = new BGDataSource();
                Map<String, String> params = new HashMap<String, String>();

                if (ServerUtils.tableExists(con, tableName))
                {
                    // A zero mask leaves out the group condition, so contracts of all groups are
                    // counted.
                    long groupMask = Utils.enumToMask(groups);

                    StringBuffer query = new StringBuffer(300);
                    query.append("SELECT t3.title AS c1, SUM( t1.amount ) AS c2 FROM ");
                    query.append(tableName);
                    query.append(" AS t1, contract AS t2, service AS t3 ");
                    query.append(" WHERE t1.cid=t2.id AND t1.sid=t3.id ");
                    if (groupMask != 0)
                    {
                        query.append(" AND t2.gr & ");
                        query.append(groupMask);
                        query.append(" > 0 ");
                    }

                    // only a plain list of service ids is put into the query
                    if (sids != null && sids.length() > 0 && sids.matches("[0-9,\\s]+"))
                    {
                        query.append(" AND t1.sid IN ( ");
                        query.append(sids);
                        query.append(" ) ");
                    }

                    query.append(" AND TO_DAYS(t1.dtime)>=TO_DAYS('");
                    query.append(TimeUtils.format(date1, "yyyy-MM-dd"));
                    query.append("') AND TO_DAYS(t1.dtime)<=TO_DAYS('");
                    query.append(TimeUtils.format(date2, "yyyy-MM-dd"));
                    query.append("')");

                    // Negative or missing hours skip the bound; both bounds are inclusive, so 8
                    // and 17 keep hours 8 through 17.
                    if (hour1 >= 0)
                    {
                        query.append(" AND HOUR(t1.dtime)>=");
                        query.append(hour1);
                    }

                    if (hour2 >= 0)
                    {
                        query.append(" AND HOUR(t1.dtime)<=");
                        query.append(hour2);
                    }

                    query.append(" GROUP BY t1.sid");

                    try (PreparedStatement ps = con.prepareStatement(query.toString()); ResultSet rs = ps.executeQuery())
                    {

                        DecimalFormat df = new DecimalFormat("###,###,###,###,###,###,###,###");
                        long itog = 0;
                        Map<String, Object> row;

                        while (rs.next())
                        {
                            row = new HashMap<String, Object>();
                            row.put("col1", rs.getString(1));
                            // Integer division truncates each service; e.g. 5000000 in mode 1
                            // becomes 4 MB.
                            long amount = rs.getLong(2) / (mode == 1 ? 1024 * 1024 : 3600);
                            row.put("col2", df.format(amount));
                            // The sum adds the truncated values, so it can be smaller than the
                            // total converted at once.
                            itog += amount;

                            data.addRow(row);
                        }
                        params.put("sum", df.format(itog));
                    }
                }
                // Reached when the table is missing too, giving an empty report without a "sum"
                // param.
                fillReportToStream("dialup_traffic", out, params, data);
            }
        }
        catch (Exception ex)
        {
            // The exception is only printed; the caller gets no error and no output.
            ex.printStackTrace();
        }
    }
}
