package ru.seltevo.bgbilling.kernel.module.server.event;

/**
 * The modules, plugins or rights were changed by the user.
 */
public class ModulesChangedEvent {
    /**
     * The id of the user who made the change.
     */
    private final int userId;

    public ModulesChangedEvent(int userId) {
        this.userId = userId;
    }

    public int getUserId() {
        return userId;
    }
}
