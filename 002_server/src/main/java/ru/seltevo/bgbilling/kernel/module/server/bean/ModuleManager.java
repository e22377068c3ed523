/*
 * Maps module and installed_modules rows to beans over a connection the caller owns and closes.
 * getModules joins each instance to its installed module by name, and getInstalledModules reads
 * that table alone. Both read every row and filter in Java. getInstalledModule is the shared row
 * mapper and depends on both queries aliasing the table as im.
 */
package ru.seltevo.bgbilling.kernel.module.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import ru.seltevo.bgbilling.kernel.module.common.bean.BGInstalledModule;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGModule;

/**
 * Reads the module instances and the installed modules and plugins.
 */
public class ModuleManager {
    private final Connection con;

    public ModuleManager(Connection con) {
        this.con = con;
    }

    /**
     * Module instances whose installed module is of one of the names, or all when names is null.
     */
    public List<BGModule> getModules(String[] names) throws SQLException {
        List<BGModule> result = new ArrayList<BGModule>();
        String query = "SELECT m.id, m.name, m.title, im.* FROM module AS m"
            + " LEFT JOIN installed_modules AS im ON im.name=m.name ORDER BY m.id";
        try (PreparedStatement ps = con.prepareStatement(query); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // The filter tests the instance name (column 2); e.g. names {"inet"} keeps only
                // rows whose m.name is inet and skips the rest without mapping them.
                if (names == null || Arrays.asList(names).contains(rs.getString(2))) {
                    BGModule module = new BGModule();
                    module.setId(rs.getInt(1));
                    module.setName(rs.getString(2));
                    module.setTitle(rs.getString(3));
                    // A LEFT JOIN with no match gives a NULL im.name; then installedModule stays
                    // null instead of holding a bean of nulls and zeros.
                    if (rs.getString("im.name") != null) {
                        module.setInstalledModule(getInstalledModule(rs));
                    }
                    result.add(module);
                }
            }
        }
        return result;
    }

    /**
     * Reads all instances and scans them; null for an unknown id.
     */
    public BGModule getModule(int id) throws SQLException {
        for (BGModule module : getModules(null)) {
            if (module.getId() == id) {
                return module;
            }
        }
        return null;
    }

    /**
     * Installed modules of the given types ("module", "plugin").
     */
    public List<BGInstalledModule> getInstalledModules(String[] types) throws SQLException {
        List<BGInstalledModule> result = new ArrayList<BGInstalledModule>();
        try (PreparedStatement ps = con.prepareStatement("SELECT * FROM installed_modules AS im ORDER BY im.id");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // A null types keeps every row; otherwise type is matched as exact text, so
                // {"plugin"} keeps only rows whose im.type is plugin.
                if (types == null || Arrays.asList(types).contains(rs.getString("im.type"))) {
                    result.add(getInstalledModule(rs));
                }
            }
        }
        return result;
    }

    /**
     * Reads columns by the im.* labels that both calling queries produce, so the cursor must stay
     * on the current row; getBoolean gives false for a NULL enabled.
     */
    private BGInstalledModule getInstalledModule(ResultSet rs) throws SQLException {
        BGInstalledModule result = new BGInstalledModule();
        result.setId(rs.getInt("im.id"));
        result.setName(rs.getString("im.name"));
        result.setTitle(rs.getString("im.title"));
        result.setVersion(rs.getString("im.version"));
        result.setType(rs.getString("im.type"));
        result.setEnabled(rs.getBoolean("im.enabled"));
        result.setPackageServer(rs.getString("im.package_server"));
        result.setPackageClient(rs.getString("im.package_client"));
        return result;
    }
}
