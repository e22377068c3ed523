/*
 * Builds a line-chart report of payment totals from the contract_payment table over a date range,
 * one point per month or, when flag1 is true, per day. getData runs the grouped query and fills
 * three parallel lists, one entry per period. getOptions then passes the period labels and payment
 * counts to the chart. Because getOptions reads what getData left in the fields, it reflects the
 * latest getData call, and it returns null before any call has filled the lists.
 */
package seltevo.billing.server.reports.mobile.reports;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.reports.mobile.MobileParamType;
import seltevo.billing.server.reports.mobile.MobileReport;
import seltevo.billing.server.reports.mobile.MobileReportType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ContractStructureChanges extends MobileReport {

    /**
     * Holds the payment-count captions, index-aligned with the list that getData returns, and
     * published by getOptions under the key description.
     */
    private ArrayList <String> descriptionList = null;
    private ArrayList <String> titleList = null;

    @Override
    public MobileReportType getReportType(Connection con) {
        List<MobileParamType> list = new ArrayList<MobileParamType>();

        // The date defaults are fixed strings in dd.MM.yyyy form, not the current day.
        list.add(new MobileParamType("Date1", 1, "От даты", "11.12.2010"));
        list.add(new MobileParamType("Date2", 1, "До даты", "03.03.2014"));
        list.add(new MobileParamType("flag1", 5, "По дням", "false"));
        return new MobileReportType("Приходы( линейный )", list);
    }

    @Override
    public List<Object> getData() throws BGIllegalArgumentException{
        this.grafType = LinearChartType;
        ArrayList<Object> dataList;
        try {
            boolean flag1 = getBooleanParameter("flag1", false);
            // The label format follows the grouping. With flag1 true, rows are grouped by year,
            // month and day and labelled like 05.03. Otherwise they are grouped by year and month
            // and labelled like 03 2014.
            StringBuilder query = new StringBuilder("SELECT SUM(summa), DATE_FORMAT(dt, '");
            query.append(flag1 ? "%d.%m" : "%m %Y");
            // The upper bound is exclusive, so payments dated on Date2 itself are left out.
            query.append("'), COUNT(id) FROM contract_payment WHERE dt>=? AND dt<? GROUP BY YEAR(dt),MONTH(dt)");
            query.append(flag1 ? ",DAY(dt)" : "");
            query.append(" ORDER BY dt ASC");
            try (PreparedStatement ps = con.prepareStatement( query.toString() )) {
                // A missing date falls back to now. A null date, or Date2 before Date1, throws
                // BGIllegalArgumentException out of getData, since only SQLException is caught.
                // Equal dates pass the check but, with the exclusive bound, yield an empty list.
                Date date1 = getDateParameter("Date1", new Date());
                Date date2 = getDateParameter("Date2", new Date());
                if (date1 == null || date2 ==null || TimeUtils.dateBefore(date2, date1)) {
                    throw new BGIllegalArgumentException();
                }

                ps.setDate(1, TimeUtils.convertDateToSqlDate(date1));
                ps.setDate(2, TimeUtils.convertDateToSqlDate(date2));
                // The lists are recreated on each successful run, so rows from an earlier run are
                // replaced.
                dataList = new ArrayList<Object>();
                titleList = new ArrayList<String>();
                descriptionList = new ArrayList<String>();
                ResultSet rs = ps.executeQuery();
                while (rs.next()) {
                    dataList.add(rs.getDouble(1));
                    titleList.add( rs.getString(2) );
                    descriptionList.add("кол-во платежей: "+ rs.getInt(3));
                }
            }
        } catch (SQLException e) {
            // On a database error null is returned, and the title and description lists keep
            // whatever they held at that moment.
            e.printStackTrace();
            return null;
        }
        return dataList;
    }

    @Override
    public Map<String, Object> getOptions() {
        HashMap<String, Object> m = new HashMap<String, Object>();
        // A list is added only when it has entries, and an empty map becomes null, so a run with
        // no rows gives no options.
        if (descriptionList != null && descriptionList.size() > 0) {
            m.put("description", descriptionList);
        }
        if (titleList != null && titleList.size() > 0) {
            m.put("titles", titleList);
        }
        return m.size() > 0 ? m : null;
    }
}
