/*
 * Draws, for one day, how many sessions were open on each chosen NAS at evenly spaced moments. The
 * day is split into time points every step minutes. Each NAS gives a row and each time point a
 * column. Each cell counts the session log rows of that NAS whose start is at or before the point
 * and whose stop is at or after it. The resulting grid becomes an area chart, passed to the report
 * as the image parameter along with a caption giving the date and step.
 */
package seltevo.billing.server.reports.dialup;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.reports.BGDataSource;
import seltevo.billing.server.reports.BGJasperReport;

import java.io.OutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.DatasetUtilities;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;

/**
 * Сколько соединений было на определенных NAS в течение дня с заданным шагом
 */
public class Report_Dolphin_1 extends BGJasperReport {

    public Report_Dolphin_1() {
        this.id = "dialup_dolphin_1";
    }

    @Override
    public void fillReportToStream(OutputStream out) {
        try {
            Calendar date = TimeUtils.parseCalendar(getStringParam("date"), "dd.MM.yyyy");
            String nases = getStringParam("nases");
            int mid = Utils.parseInt(getStringParam("mid"), -1);
            // The time loop below ends only with a positive step, so zero or a negative step falls
            // back to 60 like one that does not parse.
            int step = Utils.parseInt(getStringParam("step"), 60); // 60 - minutes; шаг построения
            if (step <= 0) step = 60;

            BGDataSource data = new BGDataSource();
            // A single empty row gives the report one record to print; the chart and caption reach
            // it as parameters.
            data.addRow(new HashMap());

            Map<String, Object> params = new HashMap();
            // Without a parsed date, a non-empty NAS list and a positive module id, nothing is
            // written to out. When the month's session table is missing, the report is still
            // filled, but without the image and caption parameters.
            if (date != null && Utils.notEmptyString(nases) && mid > 0) {
                // The log table is picked by the month of date and the module id, so the day's
                // sessions are read from that month's table.
                String tableName = ServerUtils.getModuleMonthTableName("log_session", date.getTime(), mid);
                if (ServerUtils.tableExists(con, tableName)) {
                    String query = "SELECT COUNT(*) FROM " + tableName + " WHERE nas_id=? AND session_start<=? AND session_stop>=?";
                    PreparedStatement ps = con.prepareStatement(query);

                    List<Calendar> timeList = new ArrayList<Calendar>(24);
                    Calendar start = (Calendar) date.clone();
                    Calendar stop = (Calendar) date.clone();
                    // stop becomes the last hour and minute of the same day. With date at midnight
                    // and step 60, the loop yields 00:00 to 23:00, 24 points. With step 90 it
                    // yields 00:00, 01:30 and so on up to 22:30, 16 points, because the next one,
                    // 24:00, is after stop.
                    stop.set(Calendar.HOUR_OF_DAY, stop.getActualMaximum(Calendar.HOUR_OF_DAY));
                    stop.set(Calendar.MINUTE, stop.getActualMaximum(Calendar.MINUTE));
                    while (!start.after(stop)) {
                        timeList.add((Calendar) start.clone());
                        start.add(Calendar.MINUTE, step);
                    }

                    String[] columns = new String[timeList.size()];
                    int size = columns.length;
                    for (int i = 0; i < size; i++) {
                        columns[i] = TimeUtils.format(timeList.get(i), "HH:mm");
                    }

                    List<String> nasList = Utils.toList(nases);
                    String[] rows = new String[nasList.size()];
                    size = rows.length;
                    for (int i = 0; i < size; i++) {
                        // Ids that do not parse are looked up as 0; getNasTitle returns an empty
                        // string when nothing matches.
                        rows[i] = getNasTitle(con, mid, Utils.parseInt(nasList.get(i).trim(), 0));
                    }

                    double[][] values = new double[rows.length][columns.length];
                    // row advances for every entry, including ids that are not positive, so values
                    // stays aligned with rows; a skipped NAS keeps a row of zeros.
                    int nasID = 0, row = 0, column = 0;
                    ResultSet rs = null;
                    for (String nas : nasList) {
                        nasID = Utils.parseInt(nas.trim(), -1);
                        if (nasID > 0) {
                            column = 0;
                            ps.setInt(1, nasID);
                            start = (Calendar) date.clone();

                            // The same statement is rerun for each time point, with the point
                            // bound to both the start and the stop test, so it counts sessions in
                            // progress at that moment; a cell stays 0 if no row comes back.
                            for (Calendar ttime : timeList) {
                                ps.setTimestamp(2, TimeUtils.convertCalendarToTimestamp(ttime));
                                ps.setTimestamp(3, TimeUtils.convertCalendarToTimestamp(ttime));
                                rs = ps.executeQuery();
                                if (rs.next()) {
                                    values[row][column] = rs.getDouble(1);
                                }
                                rs.close();
                                column++;
                            }
                        }
                        row++;
                    }
                    ps.close();

                    // Row keys are the NAS titles and column keys the HH:mm labels, both in the
                    // same order as the indexes of values.
                    CategoryDataset dataSet = DatasetUtilities.createCategoryDataset(rows, columns, values);
                    StringBuilder addInfo = new StringBuilder(150);
                    addInfo.append("Число "); addInfo.append(TimeUtils.formatDate(date));
                    addInfo.append(" шаг "); addInfo.append(step); addInfo.append(" минут");
                    params.put("addInfo", addInfo.toString());
                    params.put("image", createVarWidthAreaChart(dataSet, "Время", "Количество соединений", "", 400));
                }
                fillReportToStream("dialup_dolphin_1", out, params, data);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the identifier column of the NAS with this id from the module's nas table, or an
     * empty string when there is no such row or the query fails.
     */
    private String getNasTitle(Connection con, int mid, int id) {
        String result = "";
        try {
            String query = "SELECT identifier FROM nas_" + mid + " WHERE id=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, id);
            ResultSet rs = ps.executeQuery();
            if (rs.next()) {
                result = rs.getString(1);
            }
            rs.close();
            ps.close();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return result;
    }
}
