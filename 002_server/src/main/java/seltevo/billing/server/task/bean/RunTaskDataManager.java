package seltevo.billing.server.task.bean;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The run queue of this server and its periodic runs. Queued tasks run one after another in one
 * background thread; the schedule's runs go on in threads of their own. Both live in memory only, so
 * the connection is not needed.
 */
public class RunTaskDataManager
{
    private static final Logger log = Logger.getLogger( RunTaskDataManager.class );

    /**
     * Static, so every manager shares one queue, one worker and one set of periodic runs, whatever
     * connection it was given.
     */
    private static final LinkedList<RunTaskBean> queue = new LinkedList<RunTaskBean>();
    private static final Map<Integer, PeriodicTaskRun> periodic = new LinkedHashMap<Integer, PeriodicTaskRun>();
    private static int sequence = 0;
    private static Thread worker;

    /**
     * A scheduled task that runs now: its id, its description and how many of its runs go on.
     */
    public static class PeriodicTaskRun
    {
        public int id;
        public String description;
        public int amount;
    }

    public RunTaskDataManager( Connection con )
    {
    }

    public void addTask( RunTask task )
    {
        synchronized( queue )
        {
            // Ids start at 1 and keep growing for the server's life. The worker thread is made on
            // the first task only.
            queue.add( new RunTaskBean( ++sequence, task ) );
            if( worker == null )
            {
                worker = new Thread( RunTaskDataManager::work, "run-task-queue" );
                worker.setDaemon( true );
                worker.start();
            }
            queue.notifyAll();
        }
    }

    /**
     * Removes a waiting task; a running one goes on.
     */
    public void removeTask( int id )
    {
        synchronized( queue )
        {
            // executed marks the head that is running, so only waiting tasks are removed.
            queue.removeIf( bean -> bean.getId() == id && !bean.executed );
        }
    }

    public List<RunTaskBean> getTasks()
    {
        synchronized( queue )
        {
            return new ArrayList<RunTaskBean>( queue );
        }
    }

    public int getTaskCount()
    {
        synchronized( queue )
        {
            return queue.size();
        }
    }

    public List<PeriodicTaskRun> getCurrentPeriodic()
    {
        List<PeriodicTaskRun> result = new ArrayList<PeriodicTaskRun>();
        synchronized( periodic )
        {
            for( PeriodicTaskRun run : periodic.values() )
            {
                // Copies made under the lock give callers a snapshot that later runs do not
                // change.
                PeriodicTaskRun copy = new PeriodicTaskRun();
                copy.id = run.id;
                copy.description = run.description;
                copy.amount = run.amount;
                result.add( copy );
            }
        }
        return result;
    }

    /**
     * Runs a task of the schedule (scheduled_tasks.id) in a thread of its own with the given thread priority.
     */
    public void runPeriodic( int taskId, RunTask task, int priority )
    {
        synchronized( periodic )
        {
            // amount counts the runs of one scheduled task that are going on at once; overlapping
            // minutes can start the same task again.
            PeriodicTaskRun run = periodic.computeIfAbsent( taskId, k -> new PeriodicTaskRun() );
            run.id = taskId;
            run.description = task.getDescription();
            run.amount++;
        }
        Thread thread = new Thread( () -> {
            try
            {
                task.executeTask();
            }
            catch( Throwable e )
            {
                log.error( e.getMessage(), e );
            }
            finally
            {
                synchronized( periodic )
                {
                    PeriodicTaskRun run = periodic.get( taskId );
                    // The entry is there because this run's start added it, and it is removed only
                    // when the last run ends.
                    if( --run.amount <= 0 )
                    {
                        periodic.remove( taskId );
                    }
                }
            }
        }, "scheduled-task-" + taskId );
        // Priority and daemon flag must be set before start().
        thread.setPriority( priority );
        thread.setDaemon( true );
        thread.start();
    }

    private static void work()
    {
        while( true )
        {
            RunTaskBean bean;
            synchronized( queue )
            {
                while( queue.isEmpty() )
                {
                    try
                    {
                        queue.wait();
                    }
                    catch( InterruptedException e )
                    {
                        return;
                    }
                }
                // The head stays in the queue while it runs, so getTasks shows it as executed and
                // removeTask leaves it in place.
                bean = queue.getFirst();
                bean.startTime = new Date();
                bean.executed = true;
            }
            try
            {
                // Runs outside the lock so that addTask and getTasks don't wait for the task. A
                // failure is logged and the queue goes on.
                bean.getTask().executeTask();
            }
            catch( Throwable e )
            {
                log.error( e.getMessage(), e );
            }
            synchronized( queue )
            {
                queue.remove( bean );
            }
        }
    }
}
