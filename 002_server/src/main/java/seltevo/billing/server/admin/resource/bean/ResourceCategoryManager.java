/*
 * Keeps a tree of categories in a per-module table. A subclass names the base table and turns a
 * row into its category type, and the base class creates the table, reads single categories,
 * builds the tree, and inserts, updates and deletes rows. The constructor calls the subclass's
 * getTableName before the subclass's own constructor body runs, so that method must not depend on
 * subclass fields.
 */
package seltevo.billing.server.admin.resource.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.bgbilling.server.util.Setup;

/**
 * The categories of one kind of resource of a module, in the table getTableName()_mid that it creates. Errors are
 * logged and the methods return normally.
 */
public abstract class ResourceCategoryManager<T extends ResourceCategory<T>> {
    protected static final Logger log = Logger.getLogger(ResourceCategoryManager.class);

    protected Connection con;
    protected String tableName;

    public ResourceCategoryManager(Connection con, int mid) {
        this.con = con;
        // With the base name from getTableName and mid 3, the table becomes base_3.
        this.tableName = getTableName() + "_" + mid;
        try {
            Setup.getSetup().checkAndCreatePeriodicTableName(con, tableName, "CREATE TABLE " + tableName + " ("
                + "id INT NOT NULL AUTO_INCREMENT PRIMARY KEY, parent_id INT NOT NULL DEFAULT 0,"
                + " title VARCHAR(255) NOT NULL DEFAULT '', comment TEXT)");
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Called with the result set already on a row; it must not advance it, or getCategoryTree
     * would skip rows.
     */
    protected abstract T getCategoryFromRs(ResultSet rs);

    protected abstract String getTableName();

    /**
     * Fills the four shared columns; a subclass's getCategoryFromRs can call it and then read any
     * extra columns of its own.
     */
    protected void loadStandartCategoryFields(ResultSet rs, T category) throws SQLException {
        category.setId(rs.getInt("id"));
        category.setParentId(rs.getInt("parent_id"));
        category.setTitle(rs.getString("title"));
        category.setComment(rs.getString("comment"));
    }

    /**
     * The category, or null.
     */
    public T getCategory(int id) {
        try (PreparedStatement ps = con.prepareStatement("SELECT * FROM " + tableName + " WHERE id=?")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? getCategoryFromRs(rs) : null;
            }
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
            return null;
        }
    }

    /**
     * The top level categories (also those whose parent is gone) with their subcategories, by title.
     */
    public List<T> getCategoryTree() {
        // A LinkedHashMap keeps the title order of the query, so the roots and each child list
        // both come out sorted by title.
        Map<Integer, T> categories = new LinkedHashMap<Integer, T>();
        try (PreparedStatement ps = con.prepareStatement("SELECT * FROM " + tableName + " ORDER BY title");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                T category = getCategoryFromRs(rs);
                categories.put(category.getId(), category);
            }
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
        // The linking pass also runs after an SQL error, over whatever rows were read, so the
        // result may be partial.
        List<T> result = new ArrayList<T>();
        for (T category : categories.values()) {
            // A parent id of 0, or of a row that no longer exists, finds no entry, so that
            // category becomes a root; a category naming itself as parent is also kept as a root
            // instead of joining its own list.
            T parent = categories.get(category.getParentId());
            if (parent != null && parent != category) {
                parent.getSubCategories().add(category);
            } else {
                result.add(category);
            }
        }
        return result;
    }

    /**
     * Inserts a category whose id is 0 or less (with its parent) and sets its id, else changes its title and
     * comment.
     */
    public void updateCategory(T category) {
        // An id of 0 or less means insert; the parent is written only on insert, so an update
        // never moves a category.
        boolean insert = category.getId() <= 0;
        try (PreparedStatement ps = con.prepareStatement(insert
            ? "INSERT INTO " + tableName + " (title, comment, parent_id) VALUES (?, ?, ?)"
            : "UPDATE " + tableName + " SET title=?, comment=? WHERE id=?", PreparedStatement.RETURN_GENERATED_KEYS)) {
            ps.setString(1, category.getTitle());
            ps.setString(2, category.getComment());
            // The third parameter is the parent on insert and the row id on update, matching the
            // column order of each statement.
            ps.setInt(3, insert ? category.getParentId() : category.getId());
            ps.executeUpdate();
            if (insert) {
                // The generated id is read from the statement and stored back into the caller's
                // object.
                category.setId(ServerUtils.lastInsertId(ps));
            }
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
    }

    /**
     * Deletes only the row itself; its children keep their parent id and so appear as roots in
     * getCategoryTree.
     */
    public void deleteCategory(int id) {
        try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + tableName + " WHERE id=?")) {
            ps.setInt(1, id);
            ps.executeUpdate();
        } catch (SQLException e) {
            log.error(e.getMessage(), e);
        }
    }
}
