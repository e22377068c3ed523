package seltevo.billing.server.admin.resource.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.Utils;
import seltevo.billing.server.ipn.bean.IPNResourceManager;

/**
 * The resources of a module, T their type, kept in the table tableName (with category_id) that the manager
 * creates with the table of their uses.
 */
public abstract class ResourceManager<T> {
    private static final Logger log = Logger.getLogger(ResourceManager.class);

    protected final Connection con;
    protected final int mid;
    protected final String tableName;

    /**
     * tableName must have id and category_id columns for changeResourceCategory.
     */
    protected ResourceManager(Connection con, int mid, String tableName) {
        this.con = con;
        this.mid = mid;
        this.tableName = tableName;
    }

    /**
     * The manager of the resources of a module by the module's name: ipn has IP ranges, phone numbers.
     */
    public static ResourceManager<?> newResourceManager(String moduleName, Connection con, int mid) throws BGException {
        // equals is called on the literal, so a null name falls through to the message rather than
        // throwing NullPointerException.
        if ("ipn".equals(moduleName)) {
            return new IPNResourceManager(con, mid);
        }
        if ("phone".equals(moduleName)) {
            return new NumberResourceManager(con, mid);
        }
        throw new BGMessageException("Модуль " + moduleName + " не имеет ресурсов");
    }

    /**
     * Links the uses that the module recorded to the resources they lie in.
     */
    public abstract void syncResourceUse() throws BGException;

    /**
     * Moves the resources of the comma separated ids to the category.
     */
    public void changeResourceCategory(String ids, int categoryId) throws BGException {
        // FIND_IN_SET matches each id against one list parameter, so any number of ids takes a
        // single placeholder.
        try (PreparedStatement ps = con.prepareStatement("UPDATE " + tableName + " SET category_id=? WHERE FIND_IN_SET(id, ?)")) {
            ps.setInt(1, categoryId);
            // The ids pass through an integer list before they are bound.
            ps.setString(2, Utils.toString(Utils.toIntegerList(ids)));
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * Created only if absent; a failure is only logged.
     */
    protected void createTable(String name, String columns) {
        try {
            Setup.getSetup().checkAndCreatePeriodicTableName(con, name, "CREATE TABLE " + name + " (" + columns + ")");
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
    }
}
