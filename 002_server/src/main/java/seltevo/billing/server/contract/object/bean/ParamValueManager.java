package seltevo.billing.server.contract.object.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

/**
 * The values of the parameters of contract objects.
 */
public class ParamValueManager {
    private final Connection con;

    public ParamValueManager(Connection con) {
        this.con = con;
    }

    /**
     * The objects' own address texts of address parameter pid, those not bound to a house of the directory
     * (hid &lt; 1), one page of them: {object id, address, comment, pid, object title}.
     */
    public void searchCustomAddressParams(SearchResult<String[]> searchResult, int pid) throws BGException {
        Page page = searchResult.getPage();
        // SQL_CALC_FOUND_ROWS lets the total be counted apart from the LIMIT. Without a page,
        // every row is returned and no count is taken.
        try (PreparedStatement ps = con.prepareStatement("SELECT SQL_CALC_FOUND_ROWS p.object_id, p.address, p.comment, "
            + "p.param_id, object.title FROM object_param_value_address AS p LEFT JOIN object ON object.id=p.object_id "
            + "WHERE p.param_id=? AND p.hid<1 ORDER BY object.title" + (page != null ? " LIMIT ?, ?" : ""))) {
            ps.setInt(1, pid);
            if (page != null) {
                // The LIMIT takes the offset first, then the row count.
                ps.setInt(2, page.getPageFirstRecordNumber());
                ps.setInt(3, page.getPageSize());
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    searchResult.getList().add(new String[]{rs.getString(1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5)});
                }
            }
            // Takes the total from the same connection, so it must follow the query with no other
            // statement on con in between.
            if (page != null) {
                page.processFoundRows(con);
            }
        } catch (SQLException e) {
            throw new BGException(e);
        }
    }
}
