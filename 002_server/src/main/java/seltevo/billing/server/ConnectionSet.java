/*
 * Pairs the master and slave connections of one request; ActionContext hands it out, and its
 * directories read through the master connection.
 */
package seltevo.billing.server;

import java.sql.Connection;

/**
 * The connections of one request: the master and the slave.
 */
public class ConnectionSet {
    private final Connection connection;
    private final Connection slaveConnection;

    public ConnectionSet(Connection connection, Connection slaveConnection) {
        this.connection = connection;
        this.slaveConnection = slaveConnection;
    }

    public Connection getConnection() {
        return connection;
    }

    public Connection getSlaveConnection() {
        return slaveConnection;
    }
}
