/*
 * Turns settings into field conditions, then finds the contracts that match a split line.
 * findContract adds an equality test for each condition with a nonzero position to a query that
 * keeps contracts open on the date. It binds the date three times, then the token values in
 * condition order, and loads each matched id through a ContractManager. The report collects the
 * values tried, or the first missing position.
 */
package seltevo.billing.server.contract.bean.find;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;
import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.contract.bean.Contract;
import seltevo.billing.server.contract.bean.ContractManager;

/**
 * Finds the contracts of a line's values. Settings field=position, e.g. title=1 (the contract title is the
 * line's first value); every condition with a position must hold, and the contract must be open on the date.
 */
public class SearchContracts {
    private static final List<String> FIELDS = Arrays.asList("title", "comment", "id");

    public List<SearchContract> searchContracts = new ArrayList<SearchContract>();

    public SearchContracts(Map<String, String> params) {
        for (Map.Entry<String, String> e : params.entrySet()) {
            if (!FIELDS.contains(e.getKey())) {
                throw new IllegalArgumentException("unknown contract search field " + e.getKey());
            }
            // Utils.parseInt gets 0 as its fallback, the position value that disables a condition.
            searchContracts.add(new SearchContract(e.getKey(), Utils.parseInt(e.getValue(), 0)));
        }
    }

    public List<Contract> findContract(Connection con, Calendar date, String[] tokens, StringBuilder report) throws BGException {
        List<Contract> result = new ArrayList<Contract>();
        // With a null date ISNULL(?) is true and the period test is skipped; the date takes
        // placeholders 1 to 3, so condition values start at 4.
        StringBuilder query = new StringBuilder("SELECT id FROM contract WHERE (ISNULL(?) OR ((date1 IS NULL OR date1<=?) AND (date2 IS NULL OR date2>=?)))");
        List<String> values = new ArrayList<String>();
        for (SearchContract search : searchContracts) {
            if (search.pos == 0) {
                continue;
            }
            // A position past the line, such as 4 on a line of three tokens, or a negative one
            // ends the search with an empty list.
            if (search.pos < 0 || search.pos > tokens.length) {
                report.append("нет значения на позиции ").append(search.pos).append("; ");
                return result;
            }
            // pos 1 reads tokens[0]; a null token is compared as an empty string.
            String value = tokens[search.pos - 1] == null ? "" : tokens[search.pos - 1].trim();
            query.append(" AND ").append(search.field).append("=?");
            values.add(value);
            report.append(search.field).append("='").append(value).append("'; ");
        }
        try (PreparedStatement ps = con.prepareStatement(query.toString())) {
            for (int i = 1; i <= 3; i++) {
                ps.setDate(i, TimeUtils.convertCalendarToSqlDate(date));
            }
            for (int i = 0; i < values.size(); i++) {
                ps.setString(i + 4, values.get(i));
            }
            ContractManager cm = new ContractManager(con);
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    result.add(cm.getContractById(rs.getInt(1)));
                }
            }
            cm.recycle();
        } catch (SQLException e) {
            throw new BGException(e);
        }
        return result;
    }
}
