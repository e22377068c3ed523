/*
 * Reads, adds, renames and deletes rows of contract_parameter_group_name over one JDBC connection
 * that the caller owns and this class never closes. list returns the groups sorted by title.
 * update picks insert or rename from the bean's id and writes a new id back into the bean. The
 * rename statement is prepared once and reused across update calls, so recycle should be called
 * once the DAO is no longer needed.
 */
package ru.seltevo.bgbilling.kernel.contract.api.server.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractParameterGroupName;
import ru.seltevo.bgbilling.server.util.ServerUtils;

/**
 * Groups of contract parameters: table contract_parameter_group_name.
 */
public class ContractParameterGroupNameDao {
    private final Connection con;
    /**
     * Prepared on the first rename and kept until recycle; it belongs to con, so it is only usable
     * while that connection stays open.
     */
    private PreparedStatement updateStatement;

    public ContractParameterGroupNameDao(Connection con) {
        this.con = con;
    }

    public List<ContractParameterGroupName> list() throws BGException {
        List<ContractParameterGroupName> result = new ArrayList<ContractParameterGroupName>();
        // The try block closes both the statement and the result set before the list is returned;
        // an empty table gives an empty list.
        try (PreparedStatement ps = con.prepareStatement("SELECT id, title FROM contract_parameter_group_name ORDER BY title");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                ContractParameterGroupName group = new ContractParameterGroupName();
                group.setId(rs.getInt(1));
                group.setTitle(rs.getString(2));
                result.add(group);
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
        return result;
    }

    /**
     * Adds the group when its id is not positive (and sets the new id), else renames it.
     */
    public void update(ContractParameterGroupName group) throws BGException {
        try {
            if (group.getId() <= 0) {
                // A new row gets only a title and the database assigns its id;
                // RETURN_GENERATED_KEYS makes that id readable right after executeUpdate.
                try (PreparedStatement ps = con.prepareStatement("INSERT INTO contract_parameter_group_name (title) VALUES (?)",
                    PreparedStatement.RETURN_GENERATED_KEYS)) {
                    ps.setString(1, group.getTitle());
                    ps.executeUpdate();
                    group.setId(ServerUtils.lastInsertId(ps));
                }
            } else {
                if (updateStatement == null) {
                    updateStatement = con.prepareStatement("UPDATE contract_parameter_group_name SET title=? WHERE id=?");
                }
                updateStatement.setString(1, group.getTitle());
                updateStatement.setInt(2, group.getId());
                // Renaming an id that has no row changes nothing and raises no error.
                updateStatement.executeUpdate();
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    public void delete(int id) throws BGException {
        try (PreparedStatement ps = con.prepareStatement("DELETE FROM contract_parameter_group_name WHERE id=?")) {
            ps.setInt(1, id);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * Closes the statements this DAO keeps.
     */
    public void recycle() {
        try {
            if (updateStatement != null) {
                updateStatement.close();
            }
        } catch (SQLException e) {
            // nothing to do with a statement that cannot close
        }
        // Cleared even when close failed, so a later rename prepares a fresh statement.
        updateStatement = null;
    }
}
