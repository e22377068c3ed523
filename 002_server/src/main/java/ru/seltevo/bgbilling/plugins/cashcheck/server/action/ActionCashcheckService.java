/*
 * Returns the fiscal registrators for the client's CashcheckService, read from
 * cashcheck_registrator sorted by title and wrapped in a DataMap.
 */
package ru.seltevo.bgbilling.plugins.cashcheck.server.action;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.common.model.DataMap;
import ru.seltevo.common.model.IdTitle;
import seltevo.billing.server.ActionServiceBase;

/**
 * The server end of the client's CashcheckService.
 */
public class ActionCashcheckService extends ActionServiceBase {
    /**
     * "list": the fiscal registrators.
     */
    public DataMap<String, Object> registratorList() throws SQLException {
        List<IdTitle> list = new ArrayList<IdTitle>();
        try (PreparedStatement ps = con.prepareStatement("SELECT id, title FROM cashcheck_registrator ORDER BY title");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                list.add(new IdTitle(rs.getInt(1), rs.getString(2)));
            }
        }
        // An empty table still puts an empty list under the key rather than leaving the key out.
        DataMap<String, Object> result = new DataMap<String, Object>();
        result.put("list", list);
        return result;
    }
}
