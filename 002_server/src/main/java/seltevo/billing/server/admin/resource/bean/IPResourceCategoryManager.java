/*
 * Gives the base manager the table name and the row-to-category mapping for the IP resource
 * categories of one module.
 */
package seltevo.billing.server.admin.resource.bean;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The categories of the IP resources of a module.
 */
public class IPResourceCategoryManager extends ResourceCategoryManager<IPResourceCategory> {

    public IPResourceCategoryManager(Connection con, int mid) {
        super(con, mid);
    }

    @Override
    protected IPResourceCategory getCategoryFromRs(ResultSet rs) {
        IPResourceCategory result = new IPResourceCategory();
        try {
            loadStandartCategoryFields(rs, result);
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
        return result;
    }

    @Override
    protected String getTableName() {
        return "ip_resource_category";
    }
}
