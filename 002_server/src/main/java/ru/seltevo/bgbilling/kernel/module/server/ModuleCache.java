/*
 * Process-wide lazy cache of module instances. The first getModulesList call, or any explicit
 * reload, reads them through ModuleManager on a pooled slave connection and swaps the whole list
 * in. getModule searches that list linearly. Service lists are not cached and are queried on every
 * call.
 */
package ru.seltevo.bgbilling.kernel.module.server;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.Service;
import ru.seltevo.bgbilling.kernel.module.server.bean.ModuleManager;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * The module instances, read once and again on reload.
 */
public class ModuleCache {
    private static final Logger log = Logger.getLogger(ModuleCache.class);
    private static final ModuleCache instance = new ModuleCache();

    /**
     * Volatile so a list set by reload in one thread is seen by readers that take no lock; null
     * means not loaded yet.
     */
    private volatile List<BGModule> modules;

    public static ModuleCache getInstance() {
        return instance;
    }

    /**
     * Synchronized so reloads do not interleave. On any failure the cache becomes an empty list
     * rather than staying null, so later reads do not retry until reload is called again.
     */
    public synchronized void reload() {
        try (Connection con = Setup.getSetup().getDBSlaveConnectionFromPool()) {
            modules = new ModuleManager(con).getModules(null);
        } catch (Exception e) {
            log.error("Can't load modules", e);
            modules = new ArrayList<BGModule>();
        }
    }

    public List<BGModule> getModulesList() {
        if (modules == null) {
            reload();
        }
        return modules;
    }

    /**
     * Returns null for an unknown id, which includes every id after a failed load.
     */
    public BGModule getModule(int id) {
        for (BGModule module : getModulesList()) {
            if (module.getId() == id) {
                return module;
            }
        }
        return null;
    }

    /**
     * The services of a module (table service), by title.
     */
    public List<Service> getModuleServicesList(int mid) {
        List<Service> result = new ArrayList<Service>();
        try (Connection con = Setup.getSetup().getDBSlaveConnectionFromPool();
             PreparedStatement ps = con.prepareStatement("SELECT id, title FROM service WHERE mid=? ORDER BY title")) {
            ps.setInt(1, mid);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Service service = new Service();
                    service.setId(rs.getInt(1));
                    service.setTitle(rs.getString(2));
                    service.setModuleId(mid);
                    result.add(service);
                }
            }
        } catch (SQLException e) {
            // Errors are only logged and the list built so far is returned, so an empty result can
            // mean failure or a module with no services.
            log.error("Can't load services of module " + mid, e);
        }
        return result;
    }
}
