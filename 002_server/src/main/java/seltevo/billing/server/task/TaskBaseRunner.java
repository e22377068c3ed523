package seltevo.billing.server.task;

import java.util.Date;

import ru.seltevo.common.Preferences;
import seltevo.billing.server.task.bean.RunTask;

/**
 * Runs a task of the schedule: an instance of the named {@link RunTask} class, made by its constructor
 * without arguments or else by its constructor of one int, which gets the parameter {@code id} of the
 * task's parameter lines ("key=value").
 */
public class TaskBaseRunner
    extends RunTask
{
    private final RunTask task;
    private final Date time;
    private final int taskId;
    private final String moduleId;

    public TaskBaseRunner( String className, Date time, int taskId, String params, String moduleId )
        throws Exception
    {
        // asSubclass fails with ClassCastException for a class that is not a RunTask, before any
        // instance is made.
        Class<? extends RunTask> type = Class.forName( className ).asSubclass( RunTask.class );
        RunTask instance;
        try
        {
            // The no-argument constructor wins. The int constructor is tried only when it is
            // absent.
            instance = type.getConstructor().newInstance();
        }
        catch( NoSuchMethodException e )
        {
            // Missing params count as empty text, so id is then 0.
            instance = type.getConstructor( int.class ).newInstance( new Preferences( params == null ? "" : params ).getInt( "id", 0 ) );
        }
        this.task = instance;
        this.time = time;
        this.taskId = taskId;
        this.moduleId = moduleId;
    }

    @Override
    public String getDescription()
    {
        return task.getDescription();
    }

    @Override
    public void executeTask()
    {
        log.info( "Task " + taskId + " (module " + moduleId + ", started " + time + "): " + getDescription() );
        // An exception from the task skips the done line and goes to the caller.
        task.executeTask();
        log.info( "Task " + taskId + " done" );
    }
}
