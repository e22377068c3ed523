package seltevo.billing.server.contract.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.IdTitle;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * Values of contract parameters: the value dictionaries of list (type 7) and multi-list (type 11)
 * parameters, the contracts' own ("custom") values of those, and the removal of a parameter's values and
 * log. A contract's list value row holds val = the dictionary id, or val &lt; 1 and custom_value = a text
 * typed for this contract only.
 */
public class ContractParameterManager {
    /**
     * Value dictionary of list (type 7) parameters; contracts' values are in LIST_ITEMS.
     */
    private static final String LIST_VALUES = "contract_parameter_type_7_values";
    private static final String LIST_ITEMS = "contract_parameter_type_7";
    /**
     * Dictionary and contract values of multi-list (type 11) parameters.
     */
    private static final String MULTILIST_VALUES = "contract_parameter_type_multilist_values";
    private static final String MULTILIST_ITEMS = "contract_parameter_type_multilist_item";

    private final Connection con;

    public ContractParameterManager(Connection con) {
        this.con = con;
    }

    /**
     * Kept so that callers can reset without a check.
     */
    public static void resetParametersHistoryMap() {
        // nothing here keeps a parameter's history flag, so there is nothing to reset
    }

    /**
     * Deletes every contract's value of the parameter (from the value table of its type) and, for list
     * types, its value dictionary.
     */
    public void deleteParam(int pid) throws BGException {
        try {
            // Stays 0 when pid has no row in contract_parameters_pref, and then nothing is
            // deleted.
            int pt = 0;
            try (PreparedStatement ps = con.prepareStatement("SELECT pt FROM contract_parameters_pref WHERE id=?")) {
                ps.setInt(1, pid);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        pt = rs.getInt(1);
                    }
                }
            }
            List<String> tables = new ArrayList<String>();
            // Contract values are listed before the dictionary they refer to, so they are deleted
            // first.
            if (pt == 7) {
                tables.add(LIST_ITEMS);
                tables.add(LIST_VALUES);
            } else if (pt == 11) {
                tables.add(MULTILIST_ITEMS);
                tables.add(MULTILIST_VALUES);
            } else if (pt == 9) {
                tables.add("contract_parameter_type_phone");
            } else if (pt > 0 && pt != 10) {
                tables.add("contract_parameter_type_" + pt);
            }
            for (String table : tables) {
                // A table absent from the database is skipped rather than failing the whole
                // deletion.
                if (ServerUtils.tableExists(con, table)) {
                    // The table name comes only from the constants above or from the int pt.
                    update("DELETE FROM " + table + " WHERE pid=?", pid);
                }
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * Deletes the change log of the parameter.
     */
    public void deleteParamLog(int pid) throws BGException {
        update("DELETE FROM contract_parameter_log WHERE pid=?", pid);
    }

    /**
     * Sorted by title, not id.
     */
    public List<IdTitle> getListValues(int pid) throws BGException {
        return values(LIST_VALUES, pid);
    }

    public List<IdTitle> getMultiListValues(int pid) throws BGException {
        return values(MULTILIST_VALUES, pid);
    }

    /**
     * Null when there is no value with that id.
     */
    public String getListTitle(int id) throws BGException {
        return title(LIST_VALUES, id);
    }

    public String getMultiListTitle(int id) throws BGException {
        return title(MULTILIST_VALUES, id);
    }

    /**
     * Adds a value to the parameter's dictionary (id &lt;= 0) or renames value id; returns its id.
     */
    public int updateListValue(int id, int pid, String title) throws BGException {
        return updateValue(LIST_VALUES, id, pid, title);
    }

    public int updateMultiListParameterValue(int id, int pid, String title) throws BGException {
        return updateValue(MULTILIST_VALUES, id, pid, title);
    }

    /**
     * Whether some contract has this dictionary value.
     */
    public boolean isListValueUsed(int id) throws BGException {
        // LIMIT 1: only whether a row exists matters.
        return exists("SELECT 1 FROM " + LIST_ITEMS + " WHERE val=? LIMIT 1", id);
    }

    public boolean isMultiListValueUsed(int id) throws BGException {
        return exists("SELECT 1 FROM " + MULTILIST_ITEMS + " WHERE val=? LIMIT 1", id);
    }

    /**
     * Contract rows that hold this id as val are not touched here.
     */
    public void deleteListValue(int id) throws BGException {
        update("DELETE FROM " + LIST_VALUES + " WHERE id=?", id);
    }

    public void deleteMultiListValue(int id) throws BGException {
        update("DELETE FROM " + MULTILIST_VALUES + " WHERE id=?", id);
    }

    /**
     * The contracts whose value of the parameter is the custom text get dictionary value id instead.
     */
    public void replaceCustomListValue(int id, int pid, String customValue) throws BGException {
        // Only rows whose val < 1 and whose text equals customValue exactly change.
        replaceCustom(LIST_ITEMS, id, pid, customValue);
    }

    public void replaceMultiListCustomValues(int id, int pid, String customValue) throws BGException {
        replaceCustom(MULTILIST_ITEMS, id, pid, customValue);
    }

    /**
     * Removes the custom text from the values of the parameter in every contract.
     */
    public void deleteListCustomValue(String customValue, int pid) throws BGException {
        deleteCustom(LIST_ITEMS, customValue, pid);
    }

    public void deleteMultiListCustomValue(String customValue, int pid) throws BGException {
        deleteCustom(MULTILIST_ITEMS, customValue, pid);
    }

    /**
     * Whether a contract that has a custom value of the multi-list parameter already has dictionary value
     * id too, so that replacing its custom value would give it the value twice.
     */
    public boolean checkMultiListValue(int id, int pid) throws BGException {
        // Ids <= 0 are not dictionary values, so no contract can hold one twice.
        if (id <= 0) {
            return false;
        }
        // Self-join: "item" is the contract's row of dictionary value id, and "custom" is a custom
        // row (val < 1) of the same contract and parameter.
        try (PreparedStatement ps = con.prepareStatement("SELECT 1 FROM " + MULTILIST_ITEMS + " AS item JOIN " + MULTILIST_ITEMS
            + " AS custom ON item.cid=custom.cid AND item.pid=custom.pid WHERE item.pid=? AND item.val=? AND custom.val<1 LIMIT 1")) {
            ps.setInt(1, pid);
            ps.setInt(2, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    private List<IdTitle> values(String table, int pid) throws BGException {
        List<IdTitle> result = new ArrayList<IdTitle>();
        try (PreparedStatement ps = con.prepareStatement("SELECT id, title FROM " + table + " WHERE pid=? ORDER BY title")) {
            ps.setInt(1, pid);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(new IdTitle(rs.getInt(1), rs.getString(2)));
                }
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
        return result;
    }

    private String title(String table, int id) throws BGException {
        try (PreparedStatement ps = con.prepareStatement("SELECT title FROM " + table + " WHERE id=?")) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    private int updateValue(String table, int id, int pid, String title) throws BGException {
        try {
            // id <= 0 inserts a new value and returns the generated key.
            if (id <= 0) {
                try (PreparedStatement ps = con.prepareStatement("INSERT INTO " + table + " (pid, title) VALUES (?, ?)",
                    PreparedStatement.RETURN_GENERATED_KEYS)) {
                    ps.setInt(1, pid);
                    ps.setString(2, title);
                    ps.executeUpdate();
                    return ServerUtils.lastInsertId(ps);
                }
            }
            // An id with no row changes nothing and is still returned.
            try (PreparedStatement ps = con.prepareStatement("UPDATE " + table + " SET title=? WHERE id=?")) {
                ps.setString(1, title);
                ps.setInt(2, id);
                ps.executeUpdate();
                return id;
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    private void replaceCustom(String table, int id, int pid, String customValue) throws BGException {
        // Each matching row takes dictionary value id, and its text is cleared. For a multi-list,
        // a contract that already has id then holds it twice, which checkMultiListValue detects
        // beforehand.
        try (PreparedStatement ps = con.prepareStatement("UPDATE " + table + " SET val=?, custom_value=NULL WHERE pid=? AND val<1 AND custom_value=?")) {
            ps.setInt(1, id);
            ps.setInt(2, pid);
            ps.setString(3, customValue);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    private void deleteCustom(String table, String customValue, int pid) throws BGException {
        // Only custom rows are deleted; rows pointing at dictionary values stay.
        try (PreparedStatement ps = con.prepareStatement("DELETE FROM " + table + " WHERE pid=? AND val<1 AND custom_value=?")) {
            ps.setInt(1, pid);
            ps.setString(2, customValue);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    private boolean exists(String query, int id) throws BGException {
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next();
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    private void update(String query, int id) throws BGException {
        try (PreparedStatement ps = con.prepareStatement(query)) {
            ps.setInt(1, id);
            ps.executeUpdate();
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }

    /**
     * The contracts' own address texts of address parameter pid (type 2), those not bound to a house of
     * the directory (hid &lt; 1), one page of them: {cid, address, comment, pid, contract title}.
     */
    public void searchCustomAddress(SearchResult<String[]> searchResult, int pid) throws BGException {
        Page page = searchResult.getPage();
        // SQL_CALC_FOUND_ROWS lets the total be read after a LIMITed query. The LEFT JOIN keeps
        // rows whose contract is missing, with a null title.
        try (PreparedStatement ps = con.prepareStatement("SELECT SQL_CALC_FOUND_ROWS param.cid, param.address, param.comment, "
            + "param.pid, contract.title FROM contract_parameter_type_2 AS param LEFT JOIN contract ON contract.id=param.cid "
            + "WHERE param.pid=? AND param.hid<1 ORDER BY contract.title" + (page != null ? " LIMIT ?, ?" : ""))) {
            ps.setInt(1, pid);
            if (page != null) {
                // LIMIT takes an offset and a count: the page's first record number, then its
                // size.
                ps.setInt(2, page.getPageFirstRecordNumber());
                ps.setInt(3, page.getPageSize());
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    searchResult.getList().add(new String[]{rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5)});
                }
            }
            // Run right after the query on the same connection: the found-rows count belongs to
            // the connection's last SELECT.
            if (page != null) {
                page.processFoundRows(con);
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }
}
