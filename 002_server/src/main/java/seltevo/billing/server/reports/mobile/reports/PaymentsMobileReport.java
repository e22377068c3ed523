/*
 * Produces a line chart of payment sums from contract_payment, one point per calendar month or,
 * with flag1 set, per day, between two dates. getData executes the grouped query and keeps each
 * period's sum, label and payment count in three parallel lists. getOptions later exposes the
 * labels and counts as chart titles and descriptions. That state is shared through the fields, so
 * getOptions shows the latest getData run and returns null until rows have been read.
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

public class PaymentsMobileReport extends MobileReport {

    /**
     * Holds captions like "кол-во платежей: 12", one per period, at the same index as that
     * period's sum.
     */
    private ArrayList <String> descriptionList = null;
    private ArrayList <String> titleList = null;

    @Override
    public MobileReportType getReportType(Connection con) {
        List<MobileParamType> list = new ArrayList<MobileParamType>();

        // The defaults are fixed dd.MM.yyyy strings rather than dates computed from today.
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
            // Label and grouping change together. flag1 true groups by day and formats as
            // day.month, e.g. 05.03. Otherwise it groups by month and formats as month year, e.g.
            // 03 2014.
            StringBuilder query = new StringBuilder("SELECT SUM(summa), DATE_FORMAT(dt, '");
            query.append(flag1 ? "%d.%m" : "%m %Y");
            // dt<? excludes the end date itself, while dt>=? includes the start date.
            query.append("'), COUNT(id) FROM contract_payment WHERE dt>=? AND dt<? GROUP BY YEAR(dt),MONTH(dt)");
            query.append(flag1 ? ",DAY(dt)" : "");
            query.append(" ORDER BY dt ASC");
            try (PreparedStatement ps = con.prepareStatement( query.toString() )) {
                // Absent dates default to now. A null date or an end before the start raises
                // BGIllegalArgumentException, which is not caught here. An equal start and end are
                // accepted and return no rows.
                Date date1 = getDateParameter("Date1", new Date());
                Date date2 = getDateParameter("Date2", new Date());
                if (date1 == null || date2 ==null || TimeUtils.dateBefore(date2, date1)) {
                    throw new BGIllegalArgumentException();
                }

                ps.setDate(1, TimeUtils.convertDateToSqlDate(date1));
                ps.setDate(2, TimeUtils.convertDateToSqlDate(date2));
                // All three lists are rebuilt before reading, keeping them index-aligned for this
                // run.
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
            // On SQLException the method returns null, and the caption lists are left as they were
            // at the failure point.
            e.printStackTrace();
            return null;
        }
        return dataList;
    }
    @Override
    public Map<String, Object> getOptions() {
        HashMap<String, Object> m = new HashMap<String, Object>();
        // Only non-empty lists are included, and an empty map is returned as null.
        if (descriptionList != null && descriptionList.size() > 0) {
            m.put("description", descriptionList);
        }
        if (titleList != null && titleList.size() > 0) {
            m.put("titles", titleList);
        }
        return m.size() > 0 ? m : null;
    }
}
