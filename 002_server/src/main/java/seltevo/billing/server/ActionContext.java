package seltevo.billing.server;

import java.util.ArrayList;
import java.util.List;

/**
 * What an action's run shares with the executer: the user, the connections and the events to publish once
 * the transaction is committed.
 */
public class ActionContext {
    private final int userId;
    private final ConnectionSet connectionSet;
    private final List<Object> events = new ArrayList<Object>();

    public ActionContext(int userId, ConnectionSet connectionSet) {
        this.userId = userId;
        this.connectionSet = connectionSet;
    }

    public int getUserId() {
        return userId;
    }

    public ConnectionSet getConnectionSet() {
        return connectionSet;
    }

    public void publishAfterCommit(Object event) {
        events.add(event);
    }

    public List<Object> getEvents() {
        return events;
    }
}
