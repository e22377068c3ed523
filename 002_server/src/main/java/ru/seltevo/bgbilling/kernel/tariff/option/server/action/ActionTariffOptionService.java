/*
 * Serves the tariff option list to the client: one query over tariff_option sorted by title, with
 * each row turned into a TariffOption carrying id and title.
 */
package ru.seltevo.bgbilling.kernel.tariff.option.server.action;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;
import seltevo.billing.server.ActionServiceBase;

/**
 * The server end of the client's TariffOptionService.
 */
public class ActionTariffOptionService extends ActionServiceBase {
    /**
     * Uses the con field inherited from ActionServiceBase; SQL errors pass to the caller, and an
     * empty table gives an empty list.
     */
    public List<TariffOption> tariffOptionList() throws SQLException {
        List<TariffOption> result = new ArrayList<TariffOption>();
        try (PreparedStatement ps = con.prepareStatement("SELECT id, title FROM tariff_option ORDER BY title");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                TariffOption option = new TariffOption();
                option.setId(rs.getInt(1));
                option.setTitle(rs.getString(2));
                result.add(option);
            }
        }
        return result;
    }
}
