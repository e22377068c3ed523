/*
 * Reads one page of houses, joined with the titles of their street, city, area and quarter. The
 * page can be filtered by any mix of city, area, street, quarter, number and fraction. list builds
 * the WHERE clause and a list of int values in step, then binds them in that order. The fraction
 * comes next, then the page's offset and size. Last, the page is given the connection to read the
 * total match count.
 */
package ru.seltevo.oss.kernel.directories.address.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.Page;
import ru.seltevo.oss.kernel.directories.address.common.bean.House;
import seltevo.billing.common.TimeUtils;

/**
 * The houses of the address directory (table address_house) with the titles of their city, area, quarter
 * and street.
 */
public class HouseDao {
    private final Connection con;

    public HouseDao(Connection con) {
        this.con = con;
    }

    /**
     * One page of the houses; an id of 0 or less, a house below 0 and an empty fraction filter nothing. The
     * page gets the count of all matching houses.
     */
    public List<House> list(int cityId, int areaId, int streetId, int quarterId, int house, String frac, Page page)
        throws SQLException {
        // The LEFT JOINs keep a house whose street, area or quarter row is missing, and its titles
        // are then null. The city is reached through the street, so a city filter drops houses
        // without a street. SQL_CALC_FOUND_ROWS lets MySQL count all matches despite the LIMIT.
        StringBuilder query = new StringBuilder("SELECT SQL_CALC_FOUND_ROWS h.id, h.house, h.frac, street.cityid, h.areaid, "
            + "h.quarterid, h.streetid, h.box_index, city.title, area.title, quarter.title, street.title, h.amount, h.dt, "
            + "h.comment, h.pod_diapazon FROM address_house AS h "
            + "LEFT JOIN address_street AS street ON street.id=h.streetid "
            + "LEFT JOIN address_city AS city ON city.id=street.cityid "
            + "LEFT JOIN address_area AS area ON area.id=h.areaid "
            + "LEFT JOIN address_quarter AS quarter ON quarter.id=h.quarterid WHERE true");
        List<Integer> values = new ArrayList<Integer>();
        filter(query, values, " AND street.cityid=?", cityId);
        filter(query, values, " AND h.areaid=?", areaId);
        filter(query, values, " AND h.streetid=?", streetId);
        filter(query, values, " AND h.quarterid=?", quarterId);
        // Unlike the ids, 0 is a real house number here, so only a negative value turns this
        // filter off.
        if (house >= 0) {
            query.append(" AND h.house=?");
            values.add(house);
        }
        boolean hasFrac = frac != null && !frac.isEmpty();
        if (hasFrac) {
            query.append(" AND h.frac=?");
        }
        // Conditions are appended in the same order as their values are bound below: the ints,
        // then the fraction, then the two LIMIT values. For example, list(5, 0, 0, 0, 12, "a",
        // page) appends the city, house and fraction conditions. It binds 5 and 12 at 1 and 2, "a"
        // at 3, and the offset and size at 4 and 5.
        query.append(" ORDER BY city.title, street.title, h.house, h.frac LIMIT ?, ?");

        List<House> result = new ArrayList<House>();
        try (PreparedStatement ps = con.prepareStatement(query.toString())) {
            int index = 1;
            for (Integer value : values) {
                ps.setInt(index++, value);
            }
            if (hasFrac) {
                ps.setString(index++, frac);
            }
            ps.setInt(index++, page.getPageFirstRecordNumber());
            ps.setInt(index, page.getPageSize());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    House h = new House();
                    h.setId(rs.getInt(1));
                    h.setHouse(rs.getInt(2));
                    h.setFrac(rs.getString(3));
                    h.setCityId(rs.getInt(4));
                    h.setAreaId(rs.getInt(5));
                    h.setQuarterId(rs.getInt(6));
                    h.setStreetId(rs.getInt(7));
                    h.setPostIndex(rs.getString(8));
                    h.setCityTitle(rs.getString(9));
                    h.setAreaTitle(rs.getString(10));
                    h.setQuarterTitle(rs.getString(11));
                    h.setStreetTitle(rs.getString(12));
                    h.setAmount(rs.getInt(13));
                    h.setDate(TimeUtils.convertSqlDateToDate(rs.getDate(14)));
                    h.setComment(rs.getString(15));
                    h.setPod(rs.getString(16));
                    result.add(h);
                }
            }
        }
        // Called right after the query and on the same connection, which the SQL_CALC_FOUND_ROWS
        // count needs.
        page.processFoundRows(con);
        return result;
    }

    private static void filter(StringBuilder query, List<Integer> values, String condition, int id) {
        if (id > 0) {
            query.append(condition);
            values.add(id);
        }
    }
}
