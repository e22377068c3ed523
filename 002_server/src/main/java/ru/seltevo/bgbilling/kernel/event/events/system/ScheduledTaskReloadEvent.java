package ru.seltevo.bgbilling.kernel.event.events.system;

/**
 * The rows of scheduled_tasks were changed: the schedule is read anew.
 */
public class ScheduledTaskReloadEvent {
}
