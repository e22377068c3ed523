/*
 * Builds a pie-chart report counting contracts per status. getReportType offers every status in
 * StatusCache as a multi-select, with all of them chosen by default. getData turns the chosen ids
 * into an IN list, counts contracts per status, and makes one slice per row, titled from
 * StatusCache. getDefStatusList serves both methods: it returns the comma-joined id list and, when
 * given a map, also fills that map with id-to-title pairs for the selector.
 */
package seltevo.billing.server.reports.mobile.reports;

import seltevo.billing.server.reports.mobile.MobileParamType;
import seltevo.billing.server.reports.mobile.MobileReport;
import seltevo.billing.server.reports.mobile.MobileReportType;
import seltevo.billing.server.reports.mobile.Slice;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.bgbilling.kernel.contract.status.server.StatusCache;
import ru.seltevo.common.Utils;

//СТАТУС
public class ContractsStructureByStatus extends MobileReport {

    @Override
    public MobileReportType getReportType(Connection con) {
        List<MobileParamType> list = new ArrayList<MobileParamType>();
        // getDefStatusList fills this map as a side effect. Java evaluates arguments left to
        // right, so the map is already full when the MobileParamType constructor receives it.
        LinkedHashMap<Integer, String> fields = new LinkedHashMap<Integer, String>();

        list.add(new MobileParamType("fields", 4, "Статусы",
                getDefStatusList(fields), fields));
        return new MobileReportType("По статусу", list);
    }

    @Override
    public List<Object> getData() throws BGIllegalArgumentException{
        this.grafType = PieChartType;
        ArrayList<Object> dataLi= new ArrayList<Object>();
        try {
            // only numeric status ids go into the query
            StringBuilder ids = new StringBuilder();
            // Without a fields parameter the default is every status id, recomputed from
            // StatusCache with no map to fill. If the parsed list is empty, the IN clause is
            // empty, the query raises SQLException, and an empty list is returned.
            for (Integer id : Utils.toIntegerList(getParameter("fields", getDefStatusList(null)))) {
                if (ids.length() > 0) {
                    ids.append(",");
                }
                ids.append(id);
            }
            String where="WHERE status in(" + ids + ")";

            String query="SELECT c.status,COUNT(c.status) FROM contract AS c " + where + " GROUP BY c.status";
            PreparedStatement ps = con.prepareStatement( query );
            ResultSet rs = ps.executeQuery();
            StatusCache statusCache = StatusCache.getInstance();
            while( rs.next() ) {
                int count = rs.getInt(2);
                // Only non-zero counts become slices. Statuses with no contracts produce no row at
                // all.
                if (count > 0) {
                    int status = rs.getInt(1);
                    // Each slice pairs the cached status title with a colour chosen from the
                    // status id and the contract count.
                    dataLi.add(new Slice(statusCache.getStatusTitle(status), getColor(status), rs.getInt(2)));
                }
            }
        } catch( SQLException e ) {
            // A database error is printed, and the slices gathered so far are returned, so getData
            // never returns null.
            e.printStackTrace();
        }
        return dataLi;
    }

    /**
     * Appends each id with a trailing comma and then cuts the last character. For example,
     * statuses 0, 1 and 3 give "0,1,3".
     */
    private String getDefStatusList(LinkedHashMap<Integer, String> fields) {
        StringBuilder idStatus = new StringBuilder();
        for(Status status : StatusCache.getInstance().getStatusList() ) {
            if (fields != null) {
                fields.put(status.getId(), status.getTitle());
            }
            idStatus.append(status.getId()+",");
        }
        // With no statuses the builder is empty, and replace(-1, 0, "") throws
        // StringIndexOutOfBoundsException, so the cache must hold at least one status.
        idStatus.replace(idStatus.length()-1, idStatus.length(), "");
        return idStatus.toString();
    }
    /**
     * Описание дополнительных опций построения графика - легенда, соответствие точек осям и тп.
     */
    @Override
    public Map<String, Object> getOptions() {
        // The slices carry their own titles, so no extra chart options are supplied.
        return null;
    }
}
