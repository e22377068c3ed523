package seltevo.billing.server.task.bean;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.Setup;

/**
 * A task that the server runs in the background: queued by {@link RunTaskDataManager#addTask(RunTask)}
 * or started by the schedule.
 */
public abstract class RunTask
{
    /**
     * Both are set per instance at construction. The logger is named after the concrete subclass.
     */
    protected Setup setup = Setup.getSetup();
    protected Logger log = Logger.getLogger( getClass() );

    public String getDescription()
    {
        return getClass().getName();
    }

    public abstract void executeTask();
}
