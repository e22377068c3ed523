/*
 * Collects the errors raised during one periodic recalculation into a single text message and
 * stores it as one periodic_errors row. It also queries, counts and deletes those rows for the
 * admin error log. The collecting side needs an order: initErrorMessage creates the message and
 * reads the cap, each error is counted with isCapReached and appended with addErrorToList, and
 * processErrors writes the row. counter, maxErrors and errorMessage are per-instance state shared
 * by these calls, while the query and delete methods use only the connection.
 */
package seltevo.billing.server.admin.errorlog.bean;

import seltevo.billing.common.TimeUtils;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

public class PeriodicErrorManager
{
    /**
     * Default cap, kept when no module setup supplies max.periodic.errors.
     */
    private static int MAX_ERROR = 10;
    
    public static String MAX_ERROR_PARAM = "max.periodic.errors";

    private int maxErrors;

    /**
     * Counts each isCapReached call, so it can grow past maxErrors.
     */
    private int counter = 0;

    /**
     * Null until initErrorMessage runs, and addErrorToList and processErrors with a nonzero
     * counter dereference it.
     */
    private PeriodicProcessErrorMessage errorMessage;

    private Connection con;
    
    
    public PeriodicErrorManager(Connection con)
    {
        this.con = con;
        this.maxErrors = MAX_ERROR;
    }

    /**
     * Starts a message with empty text and calcDate as its month. maxErrors is overridden from the
     * module's preferences only when both Setup and the module setup exist, otherwise the default
     * of 10 stays.
     */
    public void initErrorMessage(int mid, String moduleName, String marker, Date calcDate)
    {
        String title = "Лог ошибок при переобсчете модуля " + moduleName + " (mid=" + marker + ")";
        errorMessage = new PeriodicProcessErrorMessage(calcDate, marker, title, "");
        
        Setup setup = Setup.getSetup();
        if(setup != null)
        {
            Preferences msetup = setup.getModuleSetup(mid);
            if(msetup != null)
            {
                maxErrors = msetup.getInt(MAX_ERROR_PARAM , MAX_ERROR);
            }
        }        
    }

    public boolean isCapReached()
    {
        // Increments before comparing: with maxErrors 10, calls one to nine return false and the
        // tenth and later return true.
        return ( ++counter >= maxErrors );
    }

    public void addErrorToList(String errorSubj, String errorText)
    {
        // The separator goes only between entries, so the first entry has no leading divider.
        if (Utils.notBlankString(errorMessage.text))
            errorMessage.text += "\n\n-----------------------------------------------------\n\n";

        errorMessage.text += errorSubj + "\n" + errorText;
    }

    public void addErrorToList(String errorSubj, String errorText, Exception ex)
    {
        addErrorToList(errorSubj, errorText);
        // Appends the exception text and then one "\tat" line per stack frame, like a printed
        // stack trace.
        errorMessage.text += "\n" + ex.toString();
        StackTraceElement traces[] = ex.getStackTrace();
        for (int i = 0; i < traces.length; i++)
            errorMessage.text += "\n\tat " + traces[ i ];
    }

    public int getCounter()
    {
        return counter;
    }

    public void processErrors()
    {
        // No counted errors means no row is written.
        if (counter == 0)
        {
            return;
        }
        // When the cap was reached a notice with maxErrors and counter is appended; with a cap of
        // 10 and 25 counted it reports 10 of 25.
        if (counter >= maxErrors)
        {
            errorMessage.text += "\n\nВнимание! При данном обсчете было зарегистрировано большое число ошибок. В журнал было добавлено "
                          + maxErrors + " записей из " + counter + " выявленных.";
        }
        try
        {
            String sql = "INSERT INTO periodic_errors(calc_date,subject,text,marker,reg_time) VALUES(?,?,?,?,?)";
            PreparedStatement ps = con.prepareStatement(sql);
            ps.setDate(1, TimeUtils.convertDateToSqlDate(errorMessage.getMonth()));
            ps.setString(2, errorMessage.getSubject());
            ps.setString(3, errorMessage.getText());
            ps.setString(4, errorMessage.getMarker());
            ps.setDate(5, TimeUtils.convertDateToSqlDate(errorMessage.getRegistrationTime()));
            ps.executeUpdate();
            ps.close();
        }
        catch (Exception ex)
        {
            // Write failures are printed, not thrown, so the caller continues either way.
            ex.printStackTrace();
        }
    }

    public void deleteErrorsByMarker(String marker, Date recalcTime)
    {        
        try
        {
            // Removes the rows for one marker and one exact calc date. Failures are printed, not
            // thrown.
            String sql = "DELETE FROM periodic_errors WHERE marker=? AND calc_date=?";
            PreparedStatement ps = con.prepareStatement(sql);                       
            ps.setString(1, marker);
            ps.setDate(2, TimeUtils.convertDateToSqlDate(recalcTime));
            ps.executeUpdate();
            ps.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }

    public List<PeriodicProcessErrorMessage> getErrors(Date month, Period regPeriod, Page page, String contains)
    {
        List<PeriodicProcessErrorMessage> result = new ArrayList<PeriodicProcessErrorMessage>();
        
        try
        {
            // делаем селект 
            String sql = "SELECT calc_date, marker, subject, text, id, reg_time FROM periodic_errors WHERE MONTH(calc_date) = MONTH(?) AND YEAR(calc_date) = YEAR(?) ";            
            // Conditions are appended in the same order as the parameters are bound below, and the
            // two must stay in step.
            if(regPeriod != null)
            {
                // The range is inclusive at both ends.
                sql +=" AND ( reg_time >= ? AND reg_time <= ? )";
            }
            if(Utils.notBlankString(contains))
            {
                sql +=" AND ( subject LIKE ? OR text LIKE ? ) ";
            }            
            // The limit clause from Page goes last, after every condition.
            sql += page.sqlLimit();            
            
            
            PreparedStatement ps = con.prepareStatement(sql);
            
            int index = 1;
            
            // The same month is bound twice, once for MONTH(?) and once for YEAR(?), so any day
            // within the month selects the same rows.
            ps.setDate(index++, TimeUtils.convertDateToSqlDate( month ));
            ps.setDate(index++, TimeUtils.convertDateToSqlDate( month ));
            
            // если задан период регистрации ошибок
            if(regPeriod != null)
            {                
                ps.setDate(index++, TimeUtils.convertDateToSqlDate( regPeriod.getDateFrom() ));
                ps.setDate(index++, TimeUtils.convertDateToSqlDate( regPeriod.getDateTo() ));
            }
            // если задан фильтр по маске
            if(Utils.notBlankString( contains ))
            {
                // The filter is wrapped in % for a substring match. Any % or _ in the input also
                // act as LIKE wildcards.
                ps.setString(index++, "%"+contains+"%");
                ps.setString(index++, "%"+contains+"%");
            }
            
            ResultSet rs = ps.executeQuery();
            while(rs.next())
            {
                PeriodicProcessErrorMessage message = readErrorFromRS(rs);                
                result.add( message );
            }
            
            rs.close();
            ps.close();
        }
        catch (Exception ex)
        {
            // On failure the list returns whatever rows were added before it, possibly none.
            ex.printStackTrace();
        }
        
        return result;
    }

    
    private PeriodicProcessErrorMessage readErrorFromRS(ResultSet rs) throws SQLException
    {
        // Columns are read by position, so this relies on getErrors selecting calc_date, marker,
        // subject, text, id, reg_time in that order.
        PeriodicProcessErrorMessage message = new PeriodicProcessErrorMessage( rs.getDate( 1 ), rs.getString( 2 ), rs.getString( 3 ), rs.getString( 4 ) );
        message.setId( rs.getInt( 5 ) );
        message.setRegistrationTime( rs.getDate( 6 ));
        return message;
    }

    /**
     * Returns true only if at least one row was deleted. A part that is not a number makes the
     * parse fail, and then nothing is deleted and the failure is thrown.
     */
    public boolean deleteErrorsByIds(String ids) throws BGException
    {
        boolean result = false;

        try
        {
            // ids is a comma-separated list of numeric ids, bound as parameters
            String[] parts = ids.split( "," );
            // Builds one placeholder per comma-separated part: "3,7,12" gives "?,?,?", and 3, 7
            // and 12 are then bound.
            StringBuilder placeholders = new StringBuilder();
            for (int i = 0; i < parts.length; i++)
            {
                if (i > 0)
                {
                    placeholders.append( "," );
                }
                placeholders.append( "?" );
            }
            String sql = "DELETE FROM periodic_errors WHERE id IN ("+ placeholders + ")";
            PreparedStatement ps = con.prepareStatement(sql);            
            for (int i = 0; i < parts.length; i++)
            {
                // Each part is trimmed, so "3, 7" works. An empty middle part such as in "3,,7"
                // fails parsing, while a trailing comma is dropped by split.
                ps.setInt( i + 1, Integer.parseInt( parts[i].trim() ) );
            }
            int count = ps.executeUpdate();
            ps.close();
            if(count > 0)
            {

                result = true;
            }
        }
        catch (Exception ex)
        {
            // Parse and SQL failures alike reach the caller wrapped.
            throw new BGException(ex);
        }

        return result;
    }

    public int getErrorCount(Date month)
    {
        int result = 0;
        try
        {
            // Uses the same month-and-year match as getErrors but ignores the period and the text
            // filter. Returns 0 on failure.
            String sql = "SELECT COUNT(*) FROM periodic_errors WHERE MONTH(calc_date) = MONTH(?) AND YEAR(calc_date) = YEAR(?) ";
            PreparedStatement ps = con.prepareStatement( sql );
            ps.setDate( 1, TimeUtils.convertDateToSqlDate( month ) );
            ps.setDate( 2, TimeUtils.convertDateToSqlDate( month ) );

            ResultSet rs = ps.executeQuery();
            if(rs.next())
            {
                result = rs.getInt( 1 );
            }
            rs.close();
            ps.close();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
        return result;
    }
}
