/*
 * Looks up houses, streets, cities, areas and quarters by id, one query per call, over a
 * connection the caller owns. Houses and streets read several columns. Cities, areas and quarters
 * share getTitle and build the bean from the given id and the title found. Any SQLException
 * reaches the caller unwrapped.
 */
package ru.seltevo.bgbilling.kernel.directory.address;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Reads single items of the address directory by id; each getter gives null for an unknown id.
 */
public class AddressDirectoryManager {
    private final Connection con;

    public AddressDirectoryManager(Connection con) {
        this.con = con;
    }

    public AddressHouse getAddressHouse(int id) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement(
            "SELECT id, areaid, quarterid, streetid, house, frac, box_index FROM address_house WHERE id=?")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    // An unknown id gives null rather than an empty house.
                    return null;
                }
                AddressHouse house = new AddressHouse();
                house.setId(rs.getInt(1));
                house.setAreaId(rs.getInt(2));
                house.setQuarterId(rs.getInt(3));
                house.setStreetId(rs.getInt(4));
                // The house number is read as an int; any text part comes from frac.
                house.setHouse(rs.getInt(5));
                house.setFrac(rs.getString(6));
                // The box_index column becomes the post index.
                house.setPostIndex(rs.getString(7));
                return house;
            }
        }
    }

    public AddressStreet getAddressStreet(int id) throws SQLException {
        try (PreparedStatement ps = con.prepareStatement("SELECT id, title, cityid FROM address_street WHERE id=?")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                AddressStreet street = new AddressStreet();
                street.setId(rs.getInt(1));
                street.setTitle(rs.getString(2));
                street.setCityId(rs.getInt(3));
                return street;
            }
        }
    }

    public AddressCity getAddressCity(int id) throws SQLException {
        // A row whose title is NULL looks the same here as a missing row, so the city is null in
        // that case too.
        String title = getTitle("address_city", id);
        if (title == null) {
            return null;
        }
        AddressCity city = new AddressCity();
        city.setId(id);
        city.setTitle(title);
        return city;
    }

    public AddressArea getAddressArea(int id) throws SQLException {
        String title = getTitle("address_area", id);
        if (title == null) {
            return null;
        }
        AddressArea area = new AddressArea();
        area.setId(id);
        area.setTitle(title);
        return area;
    }

    public AddressQuarter getAddressQuarter(int id) throws SQLException {
        String title = getTitle("address_quarter", id);
        if (title == null) {
            return null;
        }
        AddressQuarter quarter = new AddressQuarter();
        quarter.setId(id);
        quarter.setTitle(title);
        return quarter;
    }

    private String getTitle(String table, int id) throws SQLException {
        // The table name is joined into the SQL text because it cannot be a bind parameter; the
        // callers pass only the fixed names address_city, address_area and address_quarter.
        try (PreparedStatement ps = con.prepareStatement("SELECT title FROM " + table + " WHERE id=?")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first row is read, if any; null when there is none.
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }
}
