/*
 * Produces a Jasper report listing every account entry of one month with its contract, service,
 * amount and comment. One filter string, built from the parameters gr, date and fc, is shared by
 * the detail query and by getAccountSummMap. This way the per-contract sums in the accountSummMap
 * parameter cover exactly the listed rows. Amounts are summed as doubles and formatted with
 * grouping and two decimals.
 */
package seltevo.billing.server.reports;

import seltevo.billing.common.TimeUtils;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import ru.seltevo.common.Utils;

public class Report_AccountDetail extends BGJasperReport {

    public Report_AccountDetail() {
        this.id = "kernel_contract_account_detail";
    }

    @Override
    public void fillReportToStream(OutputStream out) {
        try {
            String gr = getStringParam("gr");
            Calendar date = TimeUtils.parseCalendar(getStringParam("date"), "dd.MM.yyyy");
            // Integer.valueOf throws NumberFormatException when fc is absent or not numeric, and
            // the catch below only prints it.
            int fc = Integer.valueOf(getStringParam("fc"));

            StringBuffer query = new StringBuffer();
            query.append("SELECT contract.title, service.title, account.summa, contract.comment ");
            query.append("FROM contract_account AS account ");
            query.append("LEFT JOIN service ON account.sid=service.id ");
            query.append("LEFT JOIN contract ON account.cid=contract.id ");
            query.append("WHERE ");

            StringBuffer filterString = new StringBuffer();
            long grMask = Utils.enumToMask(gr);
            if (grMask > 0L) {
                // The fragment ends with " AND " because the year condition always follows; for
                // example, mask 5 gives "contract.gr&5>0 AND ".
                filterString.append("contract.gr&").append(grMask).append(">0 AND ");
            }
            filterString.append("account.yy=").append(date.get(Calendar.YEAR));
            // Calendar months are zero-based, so 1 is added.
            filterString.append(" AND account.mm=").append(date.get(Calendar.MONTH) + 1);
            // A value of -1 or lower leaves out the fc condition.
            if (fc > -1) {
                filterString.append(" AND contract.fc=").append(fc);
            }
            query.append(filterString);

            Map<String, Object> params = new HashMap<String, Object>();
            params.put("addInfo", " год: " + date.get(Calendar.YEAR) + " месяц: " + TimeUtils.monthNames[date.get(Calendar.MONTH)]);

            PreparedStatement ps = con.prepareStatement(query.toString());
            ResultSet rs = ps.executeQuery();

            double sum = 0;
            double val = 0;

            // Gives two decimals and groups every three digits; for example, 1234.5 becomes
            // "1,234.50" in an English locale, and the separators follow the default locale.
            DecimalFormat df = new DecimalFormat("###,###,###,###,##0.00");
            // The per-contract totals, built with the same filter and format, reach the template
            // as a map parameter.
            params.put("accountSummMap", getAccountSummMap(con, filterString, df));

            BGDataSource dataSource = new BGDataSource();
            while (rs.next()) {
                val = rs.getDouble(3);
                Map<String, Object> row = new HashMap<String, Object>();
                row.put("contract", rs.getString(1));
                row.put("service", rs.getString(2));
                row.put("summ", df.format(val));
                row.put("comment", rs.getString(4));

                dataSource.addRow(row);
                // The total adds the raw double amounts and is formatted only once, after the
                // loop.
                sum += val;
            }
            rs.close();
            ps.close();

            params.put("total", df.format(sum));
            fillReportToStream(this.id, out, params, dataSource);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Возвращает тайтл договора и его отформатированную сумму.
     */
    private Map<String, String> getAccountSummMap(Connection con, StringBuffer filterString, DecimalFormat df) throws SQLException {
        // Keyed by contract title from a query grouped by contract id, so if two contracts share a
        // title, only the later sum is kept in this HashMap.
        Map<String, String> result = new HashMap<String, String>();

        StringBuffer query = new StringBuffer();
        query.append("SELECT contract.title, SUM(summa) ");
        query.append("FROM contract_account AS account ");
        query.append("LEFT JOIN contract ON account.cid=contract.id ");
        query.append("WHERE ");
        // filterString starts directly with a condition, so it can follow "WHERE ".
        query.append(filterString);
        query.append(" GROUP BY account.cid");

        PreparedStatement ps = con.prepareStatement(query.toString());
        ResultSet rs = ps.executeQuery();

        while (rs.next()) {
            result.put(rs.getString(1), df.format(rs.getDouble(2)));
        }
        rs.close();
        ps.close();

        return result;
    }
}
