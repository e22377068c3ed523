/*
 * Keeps the rows of contract_status in one shared instance, read lazily over a slave connection
 * taken from the pool. Callers read the cached list without locking, and only the load is
 * synchronized. A list is cached only after a read that finished without error.
 */
package ru.seltevo.bgbilling.kernel.contract.status.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.contract.status.common.bean.Status;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * The contract statuses of table contract_status, read once (again after a failed read).
 */
public class StatusCache {
    private static final Logger log = Logger.getLogger(StatusCache.class);
    private static final StatusCache instance = new StatusCache();

    /**
     * Null until a read succeeds; volatile, so a list set by one thread is seen by the others.
     */
    private volatile List<Status> statuses;

    public static StatusCache getInstance() {
        return instance;
    }

    public List<Status> getStatusList() {
        List<Status> result = statuses;
        return result != null ? result : load();
    }

    /**
     * Returns null for an id with no status, and also while the statuses cannot be read.
     */
    public String getStatusTitle(int id) {
        for (Status status : getStatusList()) {
            if (status.getId() == id) {
                return status.getTitle();
            }
        }
        return null;
    }

    /** reads the statuses; on a failure they stay unread (empty this time) and are read again next time */
    private synchronized List<Status> load() {
        List<Status> result = new ArrayList<Status>();
        try (Connection con = Setup.getSetup().getDBSlaveConnectionFromPool();
             PreparedStatement ps = con.prepareStatement("SELECT id, title FROM contract_status ORDER BY id");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                result.add(new Status(rs.getInt(1), rs.getString(2)));
            }
            // Set only after the last row is read, so a read that fails partway caches nothing.
            statuses = result;
        } catch (Exception e) {
            log.error("Can't load contract statuses", e);
        }
        return result;
    }
}
