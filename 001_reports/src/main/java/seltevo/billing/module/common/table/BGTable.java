package seltevo.billing.module.common.table;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.TableColumn;

/**
 * A read-only table whose columns have ids; rows are given as maps of column id to text.
 */
public class BGTable extends JTable
{
    private final List<String> ids = new ArrayList<String>();
    /**
     * Kept parallel to ids: entry i belongs to column i.
     */
    private final List<int[]> widths = new ArrayList<int[]>();
    private final DefaultTableModel model = new DefaultTableModel()
    {
        @Override
        public boolean isCellEditable(int row, int column)
        {
            return false;
        }
    };

    public BGTable()
    {
        setModel(model);
        // Columns keep their set widths; the table grows wider instead of squeezing them.
        setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    }

    /**
     * widths: minimum, preferred and maximum width; {0, 0, 0} hides the column.
     */
    public void addColumn(String id, String title, int[] width, boolean editable)
    {
        ids.add(id);
        widths.add(width);
        // Adding a model column rebuilds the column model, which drops earlier widths, so all
        // widths are applied again below.
        model.addColumn(title);
        for (int i = 0; i < widths.size(); i++)
        {
            TableColumn column = getColumnModel().getColumn(i);
            column.setMinWidth(widths.get(i)[0]);
            // Minimum and maximum come before the preferred width because setPreferredWidth clamps
            // to them. {0, 0, 0} gives a column nobody can see or widen.
            column.setMaxWidth(widths.get(i)[2]);
            column.setPreferredWidth(widths.get(i)[1]);
        }
    }

    public void removeColumns()
    {
        ids.clear();
        widths.clear();
        model.setColumnCount(0);
    }

    public void removeRows()
    {
        model.setRowCount(0);
    }

    public void addRow(Map<String, String> row)
    {
        Object[] values = new Object[ids.size()];
        for (int i = 0; i < values.length; i++)
        {
            // Ids missing from the map give empty cells; keys that are not column ids are ignored.
            values[i] = row.get(ids.get(i));
        }
        model.addRow(values);
    }

    /**
     * The text of the row's cell in the column of that id, null when there is no such column.
     */
    public String getColumnValueString(int row, String columnId)
    {
        // row and the index found are model indexes, so moving columns in the view does not change
        // the result.
        int column = ids.indexOf(columnId);
        Object value = column < 0 ? null : model.getValueAt(row, column);
        return value == null ? null : value.toString();
    }
}
