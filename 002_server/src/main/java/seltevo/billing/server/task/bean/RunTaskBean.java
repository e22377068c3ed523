/*
 * Holds a queued task with its queue id. RunTaskDataManager's worker sets startTime and executed
 * from its own thread, hence volatile, and removeTask skips beans already marked executed.
 */
package seltevo.billing.server.task.bean;

import java.util.Date;

/**
 * A task of the run queue: waiting, or executed since its start time.
 */
public class RunTaskBean
{
    private final int id;
    private final RunTask task;
    volatile boolean executed;
    volatile Date startTime;

    public RunTaskBean( int id, RunTask task )
    {
        this.id = id;
        this.task = task;
    }

    public int getId()
    {
        return id;
    }

    public RunTask getTask()
    {
        return task;
    }

    public String getDescription()
    {
        return task.getDescription();
    }

    public boolean isExecuted()
    {
        return executed;
    }

    public Date getStartTime()
    {
        return startTime;
    }
}
