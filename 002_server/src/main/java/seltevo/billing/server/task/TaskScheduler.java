/*
 * Runs the schedule from one daemon thread: start launches it once, and the thread wakes on each
 * minute boundary and calls runDue. runDue refreshes the cached rows when the reload flag is set
 * and hands each due row to a TaskBaseRunner started through RunTaskDataManager. start and runDue
 * lock the singleton, so the timer thread and any direct runDue call never walk the list at once.
 */
package seltevo.billing.server.task;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.task.bean.RunTaskDataManager;

/**
 * Starts the enabled rows of scheduled_tasks (status 1, today within date1..date2) at the start of each
 * minute their masks hold: mm month, dm day of month, dw day of week (1 = Monday), hh hour, min minute, as
 * Utils.packValues packs them (months and days from 1, hours and minutes from 0); a mask of 0 holds every
 * value. The rows are read anew on the first minute after {@link #reload()} (ScheduledTaskReloadEvent,
 * which is published before its transaction commits).
 */
public class TaskScheduler
{
    private static final Logger log = Logger.getLogger( TaskScheduler.class );
    private static final TaskScheduler instance = new TaskScheduler();

    /**
     * One enabled scheduled_tasks row as load read it.
     */
    private static class Task
    {
        int id, prior;
        long mm, dm, dw, hh, min;
        java.sql.Date date1, date2;
        String className, params, moduleId;
    }

    /**
     * Starts true so the first runDue loads the rows; volatile because reload() sets it without
     * the lock.
     */
    private volatile boolean reload = true;
    private List<Task> tasks = new ArrayList<Task>();
    private Thread thread;

    public static TaskScheduler getInstance()
    {
        return instance;
    }

    public synchronized void start()
    {
        if( thread != null )
        {
            return;
        }
        thread = new Thread( () -> {
            while( true )
            {
                try
                {
                    // Sleeps to the next whole minute: at 42.5 s past the minute it sleeps 17500
                    // ms. An exception from runDue is logged and the loop goes on; only an
                    // interrupt ends it.
                    Thread.sleep( 60000L - System.currentTimeMillis() % 60000L );
                    runDue( Calendar.getInstance() );
                }
                catch( InterruptedException e )
                {
                    return;
                }
                catch( Exception e )
                {
                    log.error( e.getMessage(), e );
                }
            }
        }, "task-scheduler" );
        thread.setDaemon( true );
        thread.start();
    }

    public void reload()
    {
        reload = true;
    }

    /**
     * Starts the tasks due at this minute.
     */
    public synchronized void runDue( Calendar time )
        throws SQLException
    {
        if( reload )
        {
            // Cleared before loading, so a reload() during the load is not lost; if load throws,
            // the old list stays until the next reload().
            reload = false;
            tasks = load();
        }
        String day = TimeUtils.formatSQLDate( time.getTime() );
        // Calendar counts Sunday=1..Saturday=7; Monday 2 gives (2+5)%7+1 = 1, and Sunday 1 gives
        // 6%7+1 = 7.
        int dw = (time.get( Calendar.DAY_OF_WEEK ) + 5) % 7 + 1;
        for( Task task : tasks )
        {
            // The bounds are inclusive and compared as text, java.sql.Date.toString against day; a
            // null bound leaves that side open.
            if( (task.date1 == null || task.date1.toString().compareTo( day ) <= 0)
                && (task.date2 == null || task.date2.toString().compareTo( day ) >= 0)
                && holds( task.mm, time.get( Calendar.MONTH ) + 1, 1 ) && holds( task.dm, time.get( Calendar.DAY_OF_MONTH ), 1 )
                && holds( task.dw, dw, 1 ) && holds( task.hh, time.get( Calendar.HOUR_OF_DAY ), 0 )
                && holds( task.min, time.get( Calendar.MINUTE ), 0 ) )
            {
                // A class that fails to load or construct is logged and skips only this row; the
                // other due rows still start.
                try
                {
                    TaskBaseRunner runner = new TaskBaseRunner( task.className, time.getTime(), task.id, task.params, task.moduleId );
                    // 0 gives the lowest thread priority, 2 the highest, and anything else the
                    // normal one.
                    int priority = task.prior == 0 ? Thread.MIN_PRIORITY : task.prior == 2 ? Thread.MAX_PRIORITY : Thread.NORM_PRIORITY;
                    new RunTaskDataManager( null ).runPeriodic( task.id, runner, priority );
                }
                catch( Exception e )
                {
                    log.error( "Can't start scheduled task " + task.id + " (" + task.className + ")", e );
                }
            }
        }
    }

    private static boolean holds( long mask, int value, int base )
    {
        // Minute 5 tests bit 5 (base 0); March, month 3, tests bit 2 (base 1).
        return mask == 0 || (mask & (1L << (value - base))) != 0;
    }

    private List<Task> load()
        throws SQLException
    {
        List<Task> result = new ArrayList<Task>();
        try( Connection con = Setup.getSetup().getDBConnectionFromPool();
             PreparedStatement ps = con.prepareStatement( "SELECT st.id, st.mm, st.dm, st.dw, st.hh, st.min, st.date1, st.date2,"
                 + " st.class, st.module_id, st.prior, st.params, sc.class FROM scheduled_tasks AS st"
                 + " LEFT JOIN scheduled_class AS sc ON st.class_id=sc.id WHERE st.status=1" );
             ResultSet rs = ps.executeQuery() )
        {
            while( rs.next() )
            {
                Task task = new Task();
                task.id = rs.getInt( 1 );
                task.mm = rs.getLong( 2 );
                task.dm = rs.getLong( 3 );
                task.dw = rs.getLong( 4 );
                task.hh = rs.getLong( 5 );
                task.min = rs.getLong( 6 );
                task.date1 = rs.getDate( 7 );
                task.date2 = rs.getDate( 8 );
                // The row's own class wins; when it is blank, the class of the joined
                // scheduled_class row is used, which is null if class_id matches no row.
                task.className = Utils.isBlankString( rs.getString( 9 ) ) ? rs.getString( 13 ) : rs.getString( 9 );
                task.moduleId = rs.getString( 10 );
                task.prior = rs.getInt( 11 );
                task.params = rs.getString( 12 );
                result.add( task );
            }
        }
        log.info( "Schedule loaded: " + result.size() + " tasks" );
        return result;
    }
}
