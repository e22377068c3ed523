/*
 * Adapts a JDBC ResultSet to a JasperReports data source by reading each field from the column
 * whose label equals the field name, ignoring case. On a field's first request, a reader chosen by
 * its value class is built and cached, so later rows skip the metadata search. The Integer, Long,
 * Float and Double readers turn SQL NULL into null rather than zero. Subclasses may override
 * onNext() to act after each successful advance.
 */
package seltevo.billing.server.admin.reports;

import seltevo.billing.common.TimeUtils;

import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

public class BGRSDataSource implements JRDataSource
{
    /**
     * This class only advances and reads the result set; nothing here closes it.
     */
    protected final ResultSet rs;
    
    /**
     * A column reader bound to a 1-based column index, where each subclass calls one typed
     * ResultSet getter.
     */
    protected abstract class Field
    {
        public final int columnIndex;

        protected Field(int columnIndex)
        {
            this.columnIndex = columnIndex;
        }

        abstract public Object getValue(final ResultSet rs) throws SQLException;
    }

    /**
     * Maps a field name to its reader. getField fills it lazily and never clears it, so a field's
     * column and type stay fixed after first use.
     */
    protected final Map<String, Field> fieldMap = new HashMap<>();

    public BGRSDataSource(final ResultSet rs)
    {
        this.rs = rs;
    }

    @Override
    public Object getFieldValue(final JRField field) throws JRException
    {
        try
        {
            return getField(field).getValue(rs);
        }
        catch (SQLException e)
        {
            throw new JRException(e);
        }
    }

    protected Field getField(final JRField field) throws SQLException
    {
        // The cache key is the field name alone, so fields with the same name share whichever
        // reader was built first.
        Field result = fieldMap.get(field.getName());
        if (result == null)
        {
            // The result is -1 when no column label matches.
            final int columnIndex = searchColumnByName(field.getName());
            final Class<?> clazz = field.getValueClass();
            if (clazz.equals(String.class) || String.class.isAssignableFrom(clazz))
            {
                result = new Field(columnIndex)
                {
                    @Override
                    public Object getValue(final ResultSet rs) throws SQLException
                    {
                        // getString lets the driver convert any column type to text.
                        return rs.getString(columnIndex);
                    }
                };
            }
            else if (clazz.equals(BigDecimal.class))
                result = new Field(columnIndex){
                    @Override
                    public BigDecimal getValue(final ResultSet rs) throws SQLException
                    {
                        // Object-returning getters such as getBigDecimal already give null for SQL
                        // NULL, so they need no wasNull check.
                        return rs.getBigDecimal(columnIndex);
                    }
                };
            else if (clazz.equals(Integer.class))
                result = new Field(columnIndex){
                    @Override
                    public Object getValue(final ResultSet rs) throws SQLException
                    {
                        // getInt returns 0 for SQL NULL, and wasNull tells the cases apart: a NULL
                        // column yields null, while a stored 0 yields 0.
                        final int result = rs.getInt(columnIndex);
                        if (rs.wasNull())
                            return null;
                        return result;
                    }
                };
            else if (clazz.equals(Long.class))
                result = new Field(columnIndex){
                    @Override
                    public Object getValue(final ResultSet rs) throws SQLException
                    {
                        // Same NULL check as the Integer reader.
                        final long result = rs.getLong(columnIndex);
                        if (rs.wasNull())
                            return null;
                        return result;
                    }
                };
            else if (clazz.equals(Float.class))
                result = new Field(columnIndex){
                    @Override
                    public Object getValue(final ResultSet rs) throws SQLException
                    {
                        // Same NULL check as the Integer reader.
                        final float result = rs.getFloat(columnIndex);
                        if (rs.wasNull())
                            return null;
                        return result;
                    }
                };
            else if (clazz.equals(Double.class))
                result = new Field(columnIndex){
                    @Override
                    public Object getValue(final ResultSet rs) throws SQLException
                    {
                        // Same NULL check as the Integer reader.
                        final double result = rs.getDouble(columnIndex);
                        if (rs.wasNull())
                            return null;
                        return result;
                    }
                };
            else if (clazz.equals(Date.class) || clazz.equals(java.sql.Date.class))
                result = new Field(columnIndex){
                    @Override
                    public Object getValue(final ResultSet rs) throws SQLException
                    {
                        // Both java.util.Date and java.sql.Date fields receive the driver's own
                        // object for the column, without conversion.
                        return rs.getObject(columnIndex);
                    }
                };
            else if (clazz.equals(Timestamp.class))
                result = new Field(columnIndex){
                    @Override
                    public Object getValue(final ResultSet rs) throws SQLException
                    {
                        return rs.getTimestamp(columnIndex);
                    }
                };
            else if (clazz.equals(Time.class))
                result = new Field(columnIndex){
                    @Override
                    public Object getValue(final ResultSet rs) throws SQLException
                    {
                        return rs.getTime(columnIndex);
                    }
                };
            else if (clazz.equals(Calendar.class))
                result = new Field(columnIndex){
                    @Override
                    public Object getValue(final ResultSet rs) throws SQLException
                    {
                        // The column is read as a timestamp and converted to a Calendar through
                        // TimeUtils.
                        return TimeUtils.convertDateToCalendar(rs.getTimestamp(columnIndex));
                    }
                };
            else
                result = new Field(columnIndex){
                    @Override
                    public Object getValue(ResultSet rs) throws SQLException
                    {
                        // For any other value class, the driver's object is passed through
                        // unchanged.
                        return rs.getObject(columnIndex);
                    }
                };
            fieldMap.put(field.getName(), result);
        }
        return result;
    }

    protected int searchColumnByName(final String fieldName) throws SQLException
    {
        final ResultSetMetaData metadata = rs.getMetaData();
        // JDBC columns are numbered from 1. Labels, which include AS aliases, are compared and the
        // first match wins; for example, field "amount" matches label "AMOUNT".
        for(int i = 1; i <= metadata.getColumnCount(); ++i)
        {
            String columnName = metadata.getColumnLabel(i);
            if (fieldName.equalsIgnoreCase(columnName))
                return i;
        }
        return -1;
    }

    @Override
    public final boolean next() throws JRException
    {
        try
        {
            boolean result;
            // The assignment inside the condition means onNext runs only when a row was actually
            // reached.
            if (result = rs.next())
                onNext();
            return result;
        }
        catch(SQLException e)
        {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Subclass hook, called with the cursor on the newly reached row; it does nothing here.
     */
    protected void onNext() throws SQLException
    {
    }
}
