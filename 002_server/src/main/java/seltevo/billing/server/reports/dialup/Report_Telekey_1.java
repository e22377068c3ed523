/*
 * Produces a monthly report of summed session-detail amounts per contract and service, followed by
 * total rows per service. The month is taken from the "date" param and selects a single monthly
 * table; if that table does not exist, the report is filled with params only. Amounts are divided
 * by the chosen unit and formatted with two decimals. An optional service id list narrows both
 * queries in the same way.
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

public class Report_Telekey_1 extends BGJasperReport
{
    public Report_Telekey_1()
    {
        this.id = "dialup_contract_traffic_account";
    }

    @Override
    public void fillReportToStream(OutputStream out) throws Exception
    {
        try
        {
            // Unit codes: 1 is KB, 2 is MB, 3 is GB, and 4 is hours.
            // Any other value leaves amounts undivided and sets no "unit" param.
            int unit = Utils.parseInt(getStringParam("unit"), 0);
            int mid = Utils.parseInt(getStringParam("mid"), -1);
            String services = getStringParam("services");
            // Only the year and month of this date matter; they name the table and the header
            // text.
            Calendar date = TimeUtils.parseCalendar(getStringParam("date"), "dd.MM.yyyy");

            HashMap<String, Object> params = new HashMap<String, Object>();
            // The header shows the year and the month name picked by zero-based Calendar month
            // index.
            params.put("addInfo", " год: " + date.get(Calendar.YEAR) + " месяц: " + TimeUtils.monthNames[date.get(Calendar.MONTH)]);

            switch (unit)
            {
                case 1:
                    unit = 1024;
                    params.put("unit", "КБ");
                    break;
                case 2:
                    unit = 1024 * 1024;
                    params.put("unit", "МБ");
                    break;
                case 3:
                    unit = 1024 * 1024 * 1024;
                    params.put("unit", "ГБ");
                    break;
                case 4:
                    unit = 3600;
                    params.put("unit", "Часы");
                    break;
                default:
                    unit = 1;
                    break;
            }
            DecimalFormat df = new DecimalFormat("### ### ### ### ##0.00");

            BGDataSource bds = new BGDataSource();

            String table = ServerUtils.getModuleMonthTableName("session_detail", date.getTime(), mid);

            if (ServerUtils.tableExists(con, table))
            {
                // Groups by contract and service, so each row is one contract's total for one
                // service within the month.
                StringBuilder query = new StringBuilder("SELECT contract.title, contract.comment, service.title," +
                        " SUM(account.amount) FROM " + table + " AS account" +
                        " LEFT JOIN contract ON account.cid=contract.id" +
                        " LEFT JOIN service ON account.sid=service.id");
                StringBuilder filterString = new StringBuilder();
                // only a plain list of service ids is put into the query
                if (services != null && services.length() > 0 && services.matches("[0-9,\\s]+"))
                {
                    filterString.append(" WHERE account.sid IN (");
                    filterString.append(services);
                    filterString.append(")");
                }
                query.append(filterString);
                query.append(" GROUP BY account.cid, account.sid");

                PreparedStatement ps = con.prepareStatement(query.toString());
                ResultSet trafficRS = ps.executeQuery();
                while (trafficRS.next())
                {
                    // Example: 3145728 with unit code 2 divides by 1048576, giving "3.00".
                    double amount = (double) trafficRS.getLong(4) / unit;

                    HashMap<String, Object> row = new HashMap<String, Object>();
                    row.put("contract", trafficRS.getString(1));
                    row.put("comment", trafficRS.getString(2));
                    row.put("service", trafficRS.getString(3));
                    row.put("amount", df.format(amount));

                    bds.addRow(row);
                }
                trafficRS.close();
                ps.close();

                // Second pass sums per service across all contracts and adds them after the detail
                // rows.
                query = new StringBuilder("SELECT service.title, SUM(account.amount) FROM " + table + " AS account" +
                        " LEFT JOIN contract ON account.cid=contract.id" +
                        " LEFT JOIN service ON account.sid=service.id ");
                query.append(filterString);
                query.append(" GROUP BY account.sid");
                ps = con.prepareStatement(query.toString());
                trafficRS = ps.executeQuery();
                while (trafficRS.next())
                {
                    double amount = (double) trafficRS.getLong(2) / unit;

                    Map<String, Object> row = new HashMap<String, Object>();
                    // The leading non-breaking space marks the totals row in the contract column;
                    // the comment column is left empty.
                    row.put("contract", "\u00a0Итого:");
                    row.put("comment", "");
                    row.put("service", trafficRS.getString(1));
                    row.put("amount", df.format(amount));

                    bds.addRow(row);
                }
                trafficRS.close();
                ps.close();
            }
            fillReportToStream(id, out, params, bds);
        }
        catch (Exception ex)
        {
            // Exceptions are rethrown to the caller unchanged.
            throw ex;
        }
    }
}
