/*
 * Builds a report that lists, for each requested contract group, every login of the module's
 * contracts in that group, with the contract title, its tariff plan, the login's aliases and one
 * amount per requested service over a date range. fillReportToStream checks that the login table
 * and date1's three monthly session tables exist, then records each month of the range whose three
 * tables exist. Each group runs one login query; each login then gets tariff, aliases and
 * per-service sums from the helper methods. Per-group totals and service titles go to the report
 * as params. The helpers cache prepared statements and group titles in fields, so a single
 * instance serves one fill.
 */
package seltevo.billing.server.reports.dialup;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.ContractGroup;
import seltevo.billing.server.contract.bean.ContractGroupManager;
import seltevo.billing.server.reports.BGDataSource;
import seltevo.billing.server.reports.BGJasperReport;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

public class Report_Sitno_1 extends BGJasperReport
{
    /**
     * Prepared on the first getContractTariff call and reused for every contract;
     * fillReportToStream closes it after all groups are done.
     */
    private PreparedStatement psGetContractTariff;
    private PreparedStatement psGetAliases;

    /**
     * Names of date1's monthly tables; they are used only for the existence check and the login
     * query, not for the sums.
     */
    private String tableSessionAccount;
    private String tableSessionDetail;
    private String tableSessionLog;
    // account, detail and log tables of each month of the period that has all three
    private List<String[]> monthTables = new ArrayList<String[]>();

    /**
     * Every contract group keyed by id, loaded on the first getGroupTitle call.
     */
    private Map<Integer, ContractGroup> contractGroupMap;

    public Report_Sitno_1()
    {
        this.id = "dialup_sitno_1";
    }

    @Override
    public void fillReportToStream(OutputStream out) throws Exception
    {
        try
        {
            Calendar date1 = TimeUtils.parseCalendar(getStringParam("date1"), "dd.MM.yyyy");
            Calendar date2 = TimeUtils.parseCalendar(getStringParam("date2"), "dd.MM.yyyy");
            String groups = getStringParam("groups");
            String sids = getStringParam("sids");
            // mid must be positive or nothing is queried; mode defaults to 1, and divisor defaults
            // to 1 and is only applied when mode is 2.
            int mid = Utils.parseInt(getStringParam("mid"), -1);
            int mode = Utils.parseInt(getStringParam("mode"), 1);
            long divisor = Utils.parseLong(getStringParam("divisor"), 1);

            DecimalFormat format = new DecimalFormat("### ### ### ### ###.##");
            BGDataSource data = new BGDataSource();

            Map<String, Object> params = new HashMap<String, Object>();

            // If any check fails, the report is still filled below, with no rows and no params.
            if (date1 != null && date2 != null && Utils.notEmptyString(groups) && Utils.notEmptyString(sids)
                    && mid > 0)
            {
                // The three session tables of date1's month must exist; sums are read from them and
                // from those of each later month of the range that has all three.
                this.tableSessionAccount = ServerUtils.getModuleMonthTableName("session_account", date1.getTime(), mid);
                this.tableSessionDetail = ServerUtils.getModuleMonthTableName("session_detail", date1.getTime(), mid);
                this.tableSessionLog = ServerUtils.getModuleMonthTableName("log_session", date1.getTime(), mid);
                String tableLogin = "user_login_" + mid;

                if (ServerUtils.tableExists(con, tableLogin) && ServerUtils.tableExists(con, tableSessionAccount)
                        && ServerUtils.tableExists(con, tableSessionLog) && ServerUtils.tableExists(con, tableSessionDetail))
                {
                    // Dates are wrapped in quotes here because they are pasted into the SQL as
                    // literals, not bound.
                    String dateString1 = "'" + TimeUtils.format(date1, "yyyy-MM-dd") + "'";
                    String dateString2 = "'" + TimeUtils.format(date2, "yyyy-MM-dd") + "'";
                    PreparedStatement ps = null;

                    // Steps from the first day of date1's month while it is not after date2; e.g.
                    // 15.01 to 10.03 visits 01.01, 01.02 and 01.03, then stops at 01.04.
                    Calendar month = (Calendar) date1.clone();
                    month.set(Calendar.DAY_OF_MONTH, 1);
                    for (; !month.after(date2); month.add(Calendar.MONTH, 1))
                    {
                        String[] tables = { ServerUtils.getModuleMonthTableName("session_account", month.getTime(), mid),
                                ServerUtils.getModuleMonthTableName("session_detail", month.getTime(), mid),
                                ServerUtils.getModuleMonthTableName("log_session", month.getTime(), mid) };
                        if (ServerUtils.tableExists(con, tables[0]) && ServerUtils.tableExists(con, tables[1])
                                && ServerUtils.tableExists(con, tables[2]))
                        {
                            monthTables.add(tables);
                        }
                    }

                    StringBuffer query = new StringBuffer(300);
                    query
                            .append("SELECT contract.id, CONCAT( contract.title, ' (' ,contract.comment, ')') AS title, login.id, login.login ");

                    query.append(" FROM ");
                    query.append(tableLogin);
                    query.append(" AS login ");

                    query.append(" INNER JOIN contract ON contract.id=login.cid");
                    // The group id is bound as a bit position, so a contract matches when bit N of
                    // its gr mask is set.
                    query.append(" AND contract.gr&(1<<?)>0");

                    // The LEFT JOIN with GROUP BY login.id lists each login of a matching contract
                    // once, even if it has no session in the range; only date1's log table is
                    // joined here.
                    query.append(" LEFT JOIN ");
                    query.append(tableSessionLog);
                    query.append(" AS session ON login.id=session.lid");
                    query.append(" AND TO_DAYS(session.session_start)>=TO_DAYS(");
                    query.append(dateString1);
                    query.append(" ) AND TO_DAYS(session.session_start)<=TO_DAYS(");
                    query.append(dateString2);
                    query.append(" ) GROUP BY login.id ORDER BY title");

                    ps = con.prepareStatement(query.toString());

                    // Tokens that do not parse to a positive number are dropped, so the amount
                    // columns follow the order of the valid ids.
                    List<Integer> sidList = new ArrayList<Integer>();
                    StringTokenizer st = new StringTokenizer(sids, ",");
                    while (st.hasMoreTokens())
                    {
                        int sid = Utils.parseInt(st.nextToken().trim(), 0);
                        if (sid > 0)
                        {
                            sidList.add(new Integer(sid));
                        }
                    }
                    int serviceCount = sidList.size();

                    ResultSet rs = null;

                    int cid = 0;
                    int groupID = 0;
                    int loginID = 0;
                    double sum = 0;

                    String groupTitle = null;
                    String contractTariff = null;

                    // Per-service totals of the current group; recreated for each group so totals
                    // never carry across groups.
                    float[] sums = null;
                    double[] accountsValues = null;
                    StringBuffer accountsString = new StringBuffer(30);
                    Map<String, String> groupSums = new HashMap<String, String>();

                    params.put("accountsTitle", getServiceTitles(con, sids));

                    StringTokenizer groupsSt = new StringTokenizer(groups, ",");
                    while (groupsSt.hasMoreTokens())
                    {
                        // A token that fails to parse becomes 0 and is still queried.
                        groupID = Utils.parseInt(groupsSt.nextToken().trim(), 0);
                        groupTitle = getGroupTitle(con, groupID);

                        // The same statement is re-executed for each group, with only the bit
                        // position changed.
                        ps.setInt(1, groupID);
                        rs = ps.executeQuery();

                        sums = new float[serviceCount];
                        while (rs.next())
                        {
                            cid = rs.getInt(1);
                            contractTariff = getContractTariff(con, cid, dateString2);

                            Map<String, Object> row = new HashMap<String, Object>();
                            row.put("group", groupTitle);
                            row.put("contract", rs.getString(2));
                            row.put("tariff", contractTariff);
                            loginID = rs.getInt(3);
                            row.put("login", rs.getString(4) + " (" + getAliases(con, mid, loginID) + ")");

                            accountsString.setLength(0);

                            // Issues one query per service for each recorded month, so the cost
                            // grows with logins × services × months.
                            accountsValues = getServiceAmount(con, mode, loginID, dateString1, dateString2, sidList);
                            for (int i = 0; i < serviceCount; i++)
                            {
                                sum = accountsValues[i];
                                // In mode 2, raw amounts are divided as doubles; e.g. amount 2500
                                // with divisor 1000 gives 2.5.
                                if (mode == 2)
                                {
                                    sum = sum / divisor;
                                }
                                if (i != 0)
                                {
                                    accountsString.append(" / ");
                                }
                                accountsString.append(format.format(sum));

                                // Group totals are kept as floats, so very large sums lose
                                // precision compared with the per-login values.
                                sums[i] = (float) (sums[i] + sum);
                            }
                            row.put("accounts", accountsString.toString());
                            data.addRow(row);
                        }

                        StringBuffer groupSum = new StringBuffer(100);
                        for (int i = 0; i < serviceCount; i++)
                        {
                            if (i != 0)
                            {
                                groupSum.append(" / ");
                            }
                            groupSum.append(format.format(sums[i]));
                        }
                        // Keyed by title, so two groups with the same title leave only the last
                        // total.
                        groupSums.put(groupTitle, groupSum.toString());
                    }
                    // Both statements were prepared lazily and may be null if no group returned a
                    // login.
                    if (psGetContractTariff != null)
                    {
                        psGetContractTariff.close();
                    }
                    if (psGetAliases != null)
                    {
                        psGetAliases.close();
                    }

                    params.put("groupSums", groupSums);

                    StringBuffer period = new StringBuffer(50);
                    period.append(TimeUtils.formatDate(date1));
                    period.append(" - ");
                    period.append(TimeUtils.formatDate(date2));

                    params.put("period", period.toString());
                }
            }
            // Reached whether or not the checks passed.
            fillReportToStream("dialup_sitno_1", out, params, data);
        }
        catch (Exception ex)
        {
            throw ex;
        }
        finally
        {
            // Closes the report's connection on success and on error alike.
            ServerUtils.closeConnection(this.con);
        }
    }

    /**
     * Runs one SUM query per service and month for a single login and adds up the months. Mode 1
     * reads session_account.summa. Any other mode reads session_detail.amount.
     */
    private double[] getServiceAmount(Connection con, int mode, int loginId, String dateString1, String dateString2,
            List<Integer> sidList) throws Exception
    {
        int size = sidList.size();
        double[] result = new double[size];

        // Each month adds into the same slots; result[i] matches sidList.get(i), and with no
        // recorded months all values stay 0.
        for (String[] tables : this.monthTables)
        {
            StringBuffer query = new StringBuffer(300);
            if (mode == 1)
            {
                query.append("SELECT SUM(account.summa) FROM ");
                query.append(tables[2]);
                query.append(" AS log LEFT JOIN ");
                query.append(tables[0]);
                query.append(" AS account ON log.id=account.session_id ");

                query.append(" WHERE TO_DAYS(log.session_start)>=TO_DAYS(");
                query.append(dateString1);
                query.append(") AND TO_DAYS(log.session_start)<=TO_DAYS(");
                query.append(dateString2);
                query.append(") AND log.lid=? AND account.sid=?");
            }
            else
            {
                query.append("SELECT SUM(detail.amount) FROM ");
                query.append(tables[2]);
                query.append(" AS log LEFT JOIN ");
                query.append(tables[1]);
                query.append(" AS detail ON log.id=detail.session_id ");

                query.append(" WHERE TO_DAYS(log.session_start)>=TO_DAYS(");
                query.append(dateString1);
                query.append(") AND TO_DAYS(log.session_start)<=TO_DAYS(");
                query.append(dateString2);
                query.append(") AND log.lid=? AND detail.sid=?");
            }

            // One statement per month; the login is bound once and only the service id changes
            // between runs.
            PreparedStatement ps = con.prepareStatement(query.toString());
            ps.setInt(1, loginId);

            ResultSet rs = null;
            for (int i = 0; i < size; i++)
            {
                ps.setInt(2, sidList.get(i));

                rs = ps.executeQuery();
                if (rs.next())
                {
                    // SUM over no rows gives SQL NULL, which getDouble returns as 0, so a service
                    // without sessions in the month adds 0.
                    result[i] += rs.getDouble(1);
                }
                rs.close();
            }
            ps.close();
        }

        return result;
    }

    /**
     * Returns the login's aliases joined by ", ", or an empty string when it has none; the
     * statement is cached in psGetAliases.
     */
    private String getAliases(Connection con, int mid, int lid) throws Exception
    {
        StringBuffer result = new StringBuffer(150);

        if (psGetAliases == null)
        {
            String query = "SELECT login_alias FROM user_alias_" + mid + " WHERE login_id=?";
            psGetAliases = con.prepareStatement(query);
        }

        psGetAliases.setInt(1, lid);

        ResultSet rs = psGetAliases.executeQuery();
        while (rs.next())
        {
            if (result.length() != 0)
            {
                result.append(", ");
            }
            result.append(rs.getString(1));
        }
        rs.close();

        return result.toString();
    }

    /**
     * Looks up each id token as given and joins the found titles with " / "; ids with no service
     * row are skipped without leaving a gap.
     */
    private String getServiceTitles(Connection con, String sids) throws Exception
    {
        StringBuffer result = new StringBuffer(100);

        String query = "SELECT title FROM service WHERE id=?";
        PreparedStatement ps = con.prepareStatement(query);

        ResultSet rs = null;
        StringTokenizer st = new StringTokenizer(sids, ",");
        while (st.hasMoreTokens())
        {
            ps.setString(1, st.nextToken().trim());
            rs = ps.executeQuery();
            if (rs.next())
            {
                if (result.length() != 0)
                {
                    result.append(" / ");
                }
                result.append(rs.getString(1));
            }
            rs.close();
        }
        ps.close();

        return result.toString();
    }

    /**
     * Loads all groups on first use and serves later lookups from the map.
     */
    private String getGroupTitle(Connection con, int id) throws Exception
    {
        if (this.contractGroupMap == null)
        {
            this.contractGroupMap = new HashMap<Integer, ContractGroup>();

            ContractGroup contractGroup;
            for (Iterator<ContractGroup> it = new ContractGroupManager(con).getGroupList().iterator(); it.hasNext();)
            {
                contractGroup = it.next();
                this.contractGroupMap.put(contractGroup.getId(), contractGroup);
            }
        }

        return this.contractGroupMap.get(id).getTitle();
    }

    /**
     * Returns the title of the contract's tariff plan with the latest start date not after
     * dateString2, or "-" if none; that date is fixed into the SQL on the first call, and later
     * calls reuse it.
     */
    private String getContractTariff(Connection con, int cid, String dateString2) throws Exception
    {
        String result = "-";

        if (this.psGetContractTariff == null)
        {
            String query = "SELECT t2.title FROM contract_tariff AS t1, " + "tariff_plan AS t2 WHERE t1.tpid=t2.id "
                    + "AND t1.cid=? AND t1.date1<= " + dateString2 + " ORDER BY t1.date1 DESC LIMIT 1";

            this.psGetContractTariff = con.prepareStatement(query);
        }

        this.psGetContractTariff.setInt(1, cid);

        ResultSet rs = this.psGetContractTariff.executeQuery();
        if (rs.next())
        {
            result = rs.getString(1);
        }

        return result;
    }
}
