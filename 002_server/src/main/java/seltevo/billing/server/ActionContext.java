package seltevo.billing.server;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.ChargeType;
import ru.seltevo.bgbilling.kernel.contract.balance.common.bean.PaymentType;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.ChargeTypeDao;
import ru.seltevo.bgbilling.kernel.contract.balance.server.bean.PaymentTypeDao;
import ru.seltevo.bgbilling.kernel.directory.api.common.Directory;

/**
 * What an action's run shares with the executer: the user, the connections and the events to publish once
 * the transaction is committed.
 */
public class ActionContext {
    private final int userId;
    private final ConnectionSet connectionSet;
    /**
     * Not synchronized: it is filled by the one request thread. The executer publishes these in
     * order only after the commit, and drops them on a rollback.
     */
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

    /**
     * Only queued here. Nothing is published if the action or the commit fails.
     */
    public void publishAfterCommit(Object event) {
        events.add(event);
    }

    /**
     * The directory of the items of a type (payment or charge types) of a module, 0 for the kernel.
     */
    public <T> Directory<T> getDirectory(Class<T> type, int moduleId) {
        if (type == ChargeType.class) {
            // Builds a DAO on each lookup, using the connection at call time. moduleId plays no
            // part for these two types.
            return id -> type.cast(new ChargeTypeDao(connectionSet.getConnection()).get(id));
        }
        if (type == PaymentType.class) {
            return id -> type.cast(new PaymentTypeDao(connectionSet.getConnection()).get(id));
        }
        // Any other type is refused.
        throw new IllegalArgumentException("No directory of " + type.getName());
    }

    public List<Object> getEvents() {
        return events;
    }
}
