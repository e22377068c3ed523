/*
 * Produces a Jasper report of account sums per service for one month. It builds a grouped SQL
 * query from the parameters gr and date. Each service title, with its sum rounded to two places,
 * goes into a BGDataSource. The grand total and a year/month caption are passed as report
 * parameters to the kernel_contract_account template.
 */
package seltevo.billing.server.reports;

import seltevo.billing.common.TimeUtils;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Calendar;
import java.util.HashMap;

import ru.seltevo.common.Utils;

public class Report_Account extends BGJasperReport {

    public Report_Account() {
        this.id = "kernel_contract_account";
    }

    @Override
    public void fillReportToStream(OutputStream out) {
        try {
            String gr = getStringParam("gr");
            Calendar date = TimeUtils.parseCalendar(getStringParam("date"), "dd.MM.yyyy");

            StringBuffer query = new StringBuffer("SELECT t3.title, SUM(t1.summa) ");
            query.append(" FROM contract_account AS t1, ");
            query.append(" contract AS t2, service AS t3 ");
            query.append(" WHERE t1.cid=t2.id AND t1.sid=t3.id ");

            /*
             * Фильтруем по маске группы договоров.
             */
            long grMask = Utils.enumToMask(gr);
            // The filter is added only for a positive mask, and zero keeps all rows; for example,
            // mask 5 adds "AND t2.gr&5>0".
            if (grMask > 0L) {
                query.append("AND t2.gr&").append(grMask).append(">0");
            }

            /*
             * Фильтруем по номеру года и номеру месяца
             */
            query.append(" AND t1.yy=").append(date.get(Calendar.YEAR));
            // Calendar months are zero-based, so 1 is added; a date in March gives mm=3.
            query.append(" AND t1.mm=").append(date.get(Calendar.MONTH) + 1);
            query.append(" GROUP BY t1.sid ");
            query.append(" ORDER BY t3.mid, t3.title");

            HashMap<String, String> params = new HashMap<String, String>();
            params.put("addInfo", " год: " + date.get(Calendar.YEAR) + " месяц: " + TimeUtils.monthNames[date.get(Calendar.MONTH)]);

            try (PreparedStatement ps = con.prepareStatement(query.toString()); ResultSet rs = ps.executeQuery()) {

                BigDecimal val;
                BigDecimal sum = BigDecimal.ZERO;
                // The total starts at scale 2, so an empty result still reports "0.00".
                sum = sum.setScale(2, BigDecimal.ROUND_HALF_UP);

                BGDataSource bds = new BGDataSource();
                while (rs.next()) {
                    // Each sum is rounded half up to two places before it is added, so 12.345
                    // becomes 12.35 and the total equals the sum of the values shown.
                    val = rs.getBigDecimal(2).setScale(2, BigDecimal.ROUND_HALF_UP);

                    HashMap<String, Object> row = new HashMap<String, Object>();
                    row.put("col1", rs.getString(1));
                    row.put("col2", val.toPlainString());
                    bds.addRow(row);

                    sum = sum.add(val);
                }

                params.put("sum", sum.toPlainString());
                fillReportToStream(this.id, out, params, bds);
            }

        } catch (Exception ex) {
            // Failures are only printed, and out keeps whatever had already been written to it.
            ex.printStackTrace();
        }
    }
}
