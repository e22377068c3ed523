/*
 * Builds a monthly list per contract showing, for each service, the amount summed from the
 * module's session detail and the sum charged for that service in the month. First, two temporary
 * tables are filled: one with detail sums per contract and service, the other with account sums
 * per contract and service for the year and month. A join of the two gives the report rows,
 * optionally followed by a row for every account sum. Amounts are divided by a per-service divisor
 * and labelled with a unit from the module setting, and rows are ordered by contract id before
 * reaching the report.
 */
package seltevo.billing.server.reports.dialup;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.reports.BGDataSource;
import seltevo.billing.server.reports.BGJasperReport;

import java.io.OutputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * Отчет по контрактам с указанием имени договора, информации, кол-ва мб/мин по
 * наименованию услуг.
 *
 * reports.shturman_1.sids в формате: sid:делитель:единица;sid:делитель:единица
 */
public class Report_Shturman_1 extends BGJasperReport {

    public Report_Shturman_1() {
        this.id = "dialup_shturman_1";
    }

    /**
     * Pairs an int with a value. In unitMap the int is the divisor and the value the unit name; in
     * the row list the int is the contract id, used as the sort key, and the value the report row.
     */
    private final class Entry<K> {
        public Entry(final int delim, final K name) {
            this.delim = delim;
            this.name = name;
        }
        private final int delim;
        private final K name;
    }

    @Override
    public void fillReportToStream(OutputStream out) {
        try {
            int mid = Utils.parseInt(getStringParam("mid"), -1);
            String services = getStringParam("services");
            // gr is a bit mask of contract groups. Zero means no group filter; any other value
            // keeps contracts that share at least one bit with it.
            long groups = Utils.parseLong(getStringParam("gr"), 0);
            Calendar date = TimeUtils.parseCalendar(getStringParam("date"), "dd.MM.yyyy");
            // Calendar months start at 0, while account.mm is stored 1 to 12, hence the plus one.
            int yy = date.get(Calendar.YEAR);
            int mm = date.get(Calendar.MONTH) + 1;

            Map<String, Object> params = new HashMap();
            params.put("addInfo", " год: "+date.get(Calendar.YEAR)+" месяц: "+TimeUtils.monthNames[date.get(Calendar.MONTH)]);
            DecimalFormat df = new DecimalFormat("### ### ### ### ##0.00");

            BGDataSource bds = new BGDataSource();

            String sessionDetailTable = ServerUtils.getModuleMonthTableName("session_detail", date.getTime(), mid);
            // If the month's detail table is missing, the report is filled with only the caption
            // and no rows.
            if (ServerUtils.tableExists(con, sessionDetailTable)) {
                Map<Integer, Entry<String>> unitMap = new HashMap<Integer, Entry<String>>();

                // Key 0 is the fallback for services missing from the setting: divisor 1 and no
                // unit, so the raw sum is shown.
                unitMap.put(0, new Entry<String>(1, ""));
                for (String setting : moduleSetup.get("reports.shturman_1.sids", "").split(";")) {
                    // Each item is sid:divisor:unit, split into at most three parts, so the unit
                    // keeps any further colons. For 5:1024:KB, sums of sid 5 are divided by 1024,
                    // so 3072 becomes 3 with unit KB. Items without a colon are skipped, a divisor
                    // that does not parse becomes 1, and a missing unit is empty.
                    final String[] param = setting.split(":", 3);
                    if (param.length > 1) {
                        final int sid = Utils.parseInt(param[0], -1);
                        final String name = param.length > 2 ? param[2] : "";
                        unitMap.put(sid, new Entry<String>(Utils.parseInt(param[1], 1), name));
                    }
                }

                String contractGroupFilter = "";
                if (groups != 0) {
                    // The bitwise AND keeps contracts in any selected group; the same filter is
                    // appended to every query below that joins contract.
                    contractGroupFilter = " AND (contract.gr&" + groups + ")>0 ";
                }

                // Only whether this setting is blank matters: a non-blank value turns on the extra
                // account rows below, and the value itself is not read.
                String addServices = moduleSetup.get("reports.shturman_1.addsids", null);

                if (Utils.isBlankString(addServices)) {
                    addServices = null;
                }

                String tmpTrafficSums = "_shturman_traf_sum";
                String tmpAccountSums = "_shturman_account_sum";

                // The work tables are temporary, so each connection has its own. Dropping them
                // first clears tables left on the pooled connection by a run that failed before the
                // final drop.
                ServerUtils.dropExistTable(con, tmpTrafficSums);
                ServerUtils.dropExistTable(con, tmpAccountSums);

                String query = null;
                PreparedStatement ps = null;

                // UNIQUE(cid, sid) matches the GROUP BY, which leaves one row per contract and
                // service, and gives the later join on those two columns an index.
                query = "CREATE TEMPORARY TABLE " + tmpTrafficSums + " (UNIQUE(cid, sid)) SELECT detail.cid, detail.sid, service.title, SUM(detail.amount) AS amount "
                        + "FROM " + sessionDetailTable + " AS detail INNER JOIN contract ON detail.cid=contract.id " + contractGroupFilter
                        + "LEFT JOIN service ON detail.sid=service.id ";
                if (Utils.notBlankString(services)) {
                    // only numeric service ids go into the query
                    StringBuilder sids = new StringBuilder();
                    for (String sid : services.split(",")) {
                        if (sids.length() > 0) {
                            sids.append(",");
                        }
                        sids.append(Utils.parseInt(sid.trim(), -1));
                    }
                    // Ids that do not parse become -1 and match no service.
                    query += " WHERE detail.sid IN (" + sids + ")";
                }

                query += "GROUP BY detail.cid, detail.sid";

                ps = con.prepareStatement(query);
                ps.executeUpdate();
                ps.close();

                // Charges are summed per contract and service for the report year and month and
                // rounded to two decimals; the service title is kept for the extra rows.
                query = "CREATE TEMPORARY TABLE " + tmpAccountSums + " (UNIQUE(cid, sid)) SELECT account.cid, account.sid, service.title, ROUND(SUM(account.summa),2) AS summa "
                        + "FROM contract_account AS account INNER JOIN contract ON account.cid=contract.id " + contractGroupFilter
                        + "LEFT JOIN service ON account.sid=service.id WHERE account.yy=? AND account.mm=? GROUP BY account.cid, account.sid";
                ps = con.prepareStatement(query);
                ps.setInt(1, yy);
                ps.setInt(2, mm);
                ps.executeUpdate();
                ps.close();

                final Comparator<Entry<Map<String, Object>>> comp = new Comparator<Entry<Map<String, Object>>>() {
                    @Override
                    public int compare(final Entry<Map<String, Object>> o1, final Entry<Map<String, Object>> o2) {
                        // Rows are ordered only by the contract id held in delim. Collections.sort
                        // is stable, so within one contract the rows keep their query order, with
                        // traffic rows before the extra account rows.
                        return o1.delim - o2.delim;
                    }
                };
                final List<Entry<Map<String, Object>>> s = new ArrayList<Entry<Map<String, Object>>>(100000);

                // Each contract with detail sums gets one row per service. The LEFT JOIN leaves
                // summa null when nothing was charged for that service, and that null goes through
                // maskNull. WHERE 1>0 is always true, so the group filter, which starts with AND,
                // can follow as is.
                query = "SELECT contract.id, contract.title, contract.comment, detail.sid, detail.title, detail.amount, account.summa FROM contract "
                        + "INNER JOIN " + tmpTrafficSums + " AS detail ON contract.id=detail.cid "
                        + "LEFT JOIN " + tmpAccountSums + " AS account ON detail.cid=account.cid AND detail.sid=account.sid "
                        + "WHERE 1>0 " + contractGroupFilter;

                ps = con.prepareStatement(query);
                ResultSet trafficRS = ps.executeQuery();

                while (trafficRS.next()) {
                    // Column 4 is the service id; services not in the setting use the key 0
                    // fallback.
                    Entry<String> unit = unitMap.get(trafficRS.getInt(4));
                    if (unit == null) {
                        unit = unitMap.get(0);
                    }

                    // The long sum is divided as a double, so fractions survive until the
                    // two-decimal formatting.
                    double amount = (double) (trafficRS.getLong(6)) / unit.delim;
                    Map<String, Object> row = new HashMap<String, Object>();
                    final int cid = trafficRS.getInt(1);
                    row.put("cid", cid);
                    row.put("contract", trafficRS.getString(2));
                    row.put("comment", trafficRS.getString(3));
                    row.put("service", trafficRS.getString(5));
                    row.put("amount", df.format(amount));
                    row.put("summ", Utils.maskNull(trafficRS.getBigDecimal(7)));
                    row.put("unit", unit.name);
                    s.add(new Entry<Map<String, Object>>(cid, row));
                }
                trafficRS.close();
                ps.close();

                if (addServices != null) {
                    // Adds a row for every account sum of the month, including services already
                    // listed with traffic, with an empty amount and unit; contracts here need no
                    // detail sums.
                    query = "SELECT contract.id, contract.title, contract.comment, account.sid, account.title, account.summa FROM contract "
                            + "INNER JOIN " + tmpAccountSums + " AS account ON contract.id=account.cid "
                            + "WHERE 1>0 " + contractGroupFilter;

                    ps = con.prepareStatement(query);
                    trafficRS = ps.executeQuery();

                    while (trafficRS.next()) {
                        HashMap<String, Object> row = new HashMap<String, Object>();
                        final int cid = trafficRS.getInt(1);
                        row.put("cid", cid);
                        row.put("contract", trafficRS.getString(2));
                        row.put("comment", trafficRS.getString(3));
                        row.put("service", trafficRS.getString(5));
                        row.put("amount", "");
                        row.put("summ", Utils.maskNull(trafficRS.getBigDecimal(6)));
                        row.put("unit", "");
                        s.add(new Entry<Map<String, Object>>(cid, row));
                    }
                    trafficRS.close();
                    ps.close();
                }
                Collections.sort(s, comp);
                for (final Entry<Map<String, Object>> e : s) {
                    bds.addRow(e.name);
                }

                // Dropped at the end so the work tables do not stay on the connection for its next
                // use.
                ServerUtils.dropExistTable(con, tmpTrafficSums);
                ServerUtils.dropExistTable(con, tmpAccountSums);
            }

            // Called even when the detail table is missing, so the report still prints its
            // caption.
            fillReportToStream("dialup_shturman_1", out, params, bds);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
