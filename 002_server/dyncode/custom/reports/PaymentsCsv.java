/*
 * Fills the CSV report with one row per payment, taking only payments dated from date1 to date2 on
 * contracts whose title starts with mask, oldest first. fieldsmap receives the column headers
 * (contract, date, sum) under the same keys that each row map uses, so the report can match cells
 * to columns. After all rows are added, the count is set to the number of rows.
 */
package custom.reports;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.HashMap;
import java.util.Map;

import seltevo.billing.server.admin.reports.BGReportFilter;
import seltevo.billing.server.reports.BGCSVReport;

/**
 * Filler of the report custom_csv_dyn: names its columns and puts one row a payment.
 */
public class PaymentsCsv implements BGCSVReport.CSVFillerDataFields {
    @Override
    public void fillReport(Connection con, BGReportFilter filter, BGCSVReport.ReportResult result, Map<String, String> fieldsmap)
        throws Exception {
        // Headers are keyed by the same names as the row entries below, title, dt and summa.
        fieldsmap.put("title", "Договор");
        fieldsmap.put("dt", "Дата");
        fieldsmap.put("summa", "Сумма");
        // The database formats the date as dd.mm.yyyy, so the row holds display text and not a
        // date object.
        try (PreparedStatement ps = con.prepareStatement("SELECT contract.title, DATE_FORMAT(contract_payment.dt, '%d.%m.%Y'),"
            + " contract_payment.summa FROM contract_payment INNER JOIN contract ON contract.id=contract_payment.cid"
            + " WHERE contract_payment.dt>=? AND contract_payment.dt<=? AND contract.title LIKE ? ORDER BY contract_payment.dt")) {
            ps.setDate(1, new java.sql.Date(filter.getDateParam("date1").getTime()));
            ps.setDate(2, new java.sql.Date(filter.getDateParam("date2").getTime()));
            // The trailing "%" makes LIKE a prefix match: mask "A-1" selects titles such as
            // "A-12".
            ps.setString(3, filter.getStringParam("mask") + "%");
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Map<String, String> row = new HashMap<String, String>();
                    row.put("title", rs.getString(1));
                    row.put("dt", rs.getString(2));
                    // toPlainString writes the amount without an exponent, so a sum stored as 1E+3
                    // appears as 1000.
                    row.put("summa", rs.getBigDecimal(3).toPlainString());
                    result.getData().add(row);
                }
            }
        }
        // Set after the loop, so it matches the rows added by this call plus any already in the
        // result.
        result.setCount(result.getData().size());
    }
}
