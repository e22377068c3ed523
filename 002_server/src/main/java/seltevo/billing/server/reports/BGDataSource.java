/*
 * Feeds JasperReports from an in-memory list of rows, each a map from field name to value, read
 * forward once.
 */
package seltevo.billing.server.reports;

import java.util.ArrayList;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRField;

public final class BGDataSource implements JRDataSource {

    /**
     * Starts before the first row; next pre-increments it, so the first call moves to 0, and next
     * returns false once it passes the last row.
     */
    private int _pos = -1;
    private ArrayList<Map<String, Object>> _rows = new ArrayList<Map<String, Object>>();

    public boolean next() {
        return _rows.size() > ++_pos;
    }

    public Object getFieldValue(JRField jrField) {
        String fieldName = jrField.getName();
        // Returns null for a field name the current row lacks; calling this before next has
        // succeeded fails, because the index is -1.
        return _rows.get(_pos).get(fieldName);
    }

    public void addRow(Map<String, Object> row) {
        _rows.add(row);
    }

    public int rows() {
        return _rows.size();
    }
}
