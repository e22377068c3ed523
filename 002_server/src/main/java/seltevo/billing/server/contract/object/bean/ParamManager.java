/*
 * Lists the object parameters of one type, read from object_param and sorted by title. Each row
 * becomes an ObjectParam with its id and title, and a type with no rows gives an empty list.
 */
package seltevo.billing.server.contract.object.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;

/**
 * The parameters of contract objects (table object_param).
 */
public class ParamManager {
    private final Connection con;

    public ParamManager(Connection con) {
        this.con = con;
    }

    /**
     * The parameters of the type (4 the address), by title.
     */
    public List<ObjectParam> getParamList(int type) throws BGException {
        List<ObjectParam> result = new ArrayList<ObjectParam>();
        try (PreparedStatement ps = con.prepareStatement("SELECT id, title FROM object_param WHERE type=? ORDER BY title")) {
            ps.setInt(1, type);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    ObjectParam param = new ObjectParam();
                    param.setId(rs.getInt(1));
                    param.setTitle(rs.getString(2));
                    result.add(param);
                }
            }
        } catch (SQLException e) {
            // A SQL failure reaches the caller as BGException, and rows read before it are dropped
            // with the local list.
            throw new BGException(e);
        }
        return result;
    }
}
