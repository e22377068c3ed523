package ru.seltevo.bgbilling.kernel.module.server;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;
import ru.seltevo.bgbilling.kernel.module.server.bean.ModuleManager;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * The module instances, read once and again on reload.
 */
public class ModuleCache {
    private static final Logger log = Logger.getLogger(ModuleCache.class);
    private static final ModuleCache instance = new ModuleCache();

    private volatile List<BGModule> modules;

    public static ModuleCache getInstance() {
        return instance;
    }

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

    public BGModule getModule(int id) {
        for (BGModule module : getModulesList()) {
            if (module.getId() == id) {
                return module;
            }
        }
        return null;
    }
}
