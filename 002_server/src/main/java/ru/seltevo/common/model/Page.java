/*
 * Describes one page of a long list. pageIndex counts from 1, pageSize defaults to 100, and
 * recordCount starts at 0. sqlLimit turns the index and size into a LIMIT clause, and
 * processFoundRows later fills recordCount so that getPageCount can be computed.
 */
package ru.seltevo.common.model;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A page of a long list: its index (from 1), size and the count of all records.
 */
public class Page {
    private int pageIndex = 1;
    private int pageSize = 100;
    private int recordCount;

    public Page() {
    }

    public Page(int pageIndex, int pageSize) {
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public int getRecordCount() {
        return recordCount;
    }

    public void setRecordCount(int recordCount) {
        this.recordCount = recordCount;
    }

    public int getPageCount() {
        // This is ceiling division: 250 records of size 100 give 3 pages. A size of 0 or less
        // gives 1.
        return pageSize > 0 ? (recordCount + pageSize - 1) / pageSize : 1;
    }

    public int getPageFirstRecordNumber() {
        // This is the zero-based offset: page 3 of size 100 gives 200.
        return (pageIndex - 1) * pageSize;
    }

    public String sqlLimit() {
        // Page 3 of size 100 gives " LIMIT 200, 100"; the leading space lets it be appended
        // directly after a query.
        return " LIMIT " + getPageFirstRecordNumber() + ", " + pageSize;
    }

    /**
     * Reads the count of a preceding SQL_CALC_FOUND_ROWS query.
     */
    public void processFoundRows(Connection con) throws SQLException {
        // FOUND_ROWS reports the previous query on the same connection, so this must run on that
        // connection right after it. If no row comes back, recordCount is left unchanged.
        try (Statement st = con.createStatement(); ResultSet rs = st.executeQuery("SELECT FOUND_ROWS()")) {
            if (rs.next()) {
                recordCount = rs.getInt(1);
            }
        }
    }
}
