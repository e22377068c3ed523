/*
 * Builds the database connection pools when constructed and stores itself in a static field, which
 * getSetup returns. So getSetup gives null until a Setup has been built. Connections come from the
 * master pool or from the slave pool, which falls back to the master pool. A failed lookup is
 * logged and returns null rather than throwing. getModuleSetup reads a module's config text
 * through the slave pool, and getConfig passes it, with this object, to a Config subclass built by
 * reflection.
 */
package ru.seltevo.bgbilling.server.util;

import java.io.File;
import java.net.URLEncoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;
import org.mariadb.jdbc.MariaDbPoolDataSource;

import ru.seltevo.common.ParameterMap;
import seltevo.billing.server.util.Config;

/**
 * The server's settings with its connection pools: the master from db.url, db.user, db.pswd and the slave
 * from db.slave.* (the same base when absent).
 */
public class Setup extends DefaultServerSetup {
    private static final Logger log = Logger.getLogger(Setup.class);
    /**
     * Holds the most recently constructed Setup; it is null before the first one.
     */
    private static Setup instance;

    private final MariaDbPoolDataSource pool;
    private final MariaDbPoolDataSource slavePool;

    public Setup(String source) {
        super(source);
        pool = newPool("db.");
        // When db.slave.url is absent, both fields point at one pool, so slave connections are
        // really master connections.
        slavePool = get("db.slave.url") != null ? newPool("db.slave.") : pool;
        // This is assigned only after both pools are built, so a constructor that throws leaves
        // the earlier instance in place.
        instance = this;
    }

    public static Setup getSetup() {
        return instance;
    }

    private MariaDbPoolDataSource newPool(String prefix) {
        try {
            String url = get(prefix + "url");
            return new MariaDbPoolDataSource(url + (url.contains("?") ? "&" : "?") + "user="
                + URLEncoder.encode(get(prefix + "user", ""), "UTF-8") + "&password=" + URLEncoder.encode(get(prefix + "pswd", ""), "UTF-8"));
        } catch (SQLException | java.io.UnsupportedEncodingException e) {
            throw new IllegalArgumentException("Wrong database settings " + prefix + "*", e);
        }
    }

    public Connection getDBConnectionFromPool() {
        return connection(pool);
    }

    public Connection getDBSlaveConnectionFromPool() {
        return connection(slavePool);
    }

    private Connection connection(MariaDbPoolDataSource dataSource) {
        try {
            return dataSource.getConnection();
        } catch (SQLException e) {
            log.error("No database connection: " + e.getMessage(), e);
            // Callers must check for null; the failure is only logged.
            return null;
        }
    }

    /**
     * The settings of a module instance, or null for an unknown module.
     */
    public ModuleSetup getModuleSetup(int mid) {
        // Try-with-resources closes the connection, which returns it to the pool.
        try (Connection con = getDBSlaveConnectionFromPool();
             PreparedStatement ps = con.prepareStatement("SELECT config FROM module_config WHERE mid=?")) {
            ps.setInt(1, mid);
            try (ResultSet rs = ps.executeQuery()) {
                // Only the first matching row is used; a NULL config becomes empty settings inside
                // ModuleSetup.
                return rs.next() ? new ModuleSetup(rs.getString(1)) : null;
            }
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * The settings object of the class, read from the module's settings and these.
     */
    public Config getConfig(int mid, Class<? extends Config> type) {
        try {
            // The class needs a public constructor taking (int, ParameterMap, Setup). For an
            // unknown module the settings argument is null.
            return type.getConstructor(int.class, ParameterMap.class, Setup.class).newInstance(mid, getModuleSetup(mid), this);
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Can't make " + type.getName(), e);
        }
    }

    public String getTempDirPath() {
        String path = get("temp.dir", System.getProperty("java.io.tmpdir"));
        // Missing directories are created on every call, before the path is returned.
        new File(path).mkdirs();
        return path;
    }

    /**
     * Creates the table with the given statement when it does not exist yet.
     */
    public void checkAndCreatePeriodicTableName(Connection con, String table, String createSql) throws SQLException {
        // The check is by table name, so createSql must create exactly the table named by table.
        if (!ServerUtils.tableExists(con, table)) {
            try (Statement st = con.createStatement()) {
                st.executeUpdate(createSql);
            }
        }
    }
}
