/*
 * Reads logon records into a SearchResult, filtered by contracts, period and page, with one public
 * method per table. Both methods call prepare, which puts the four shared columns first and the
 * table's own columns after them. They also call read, which copies the shared columns, so each
 * method reads its extra columns by position from 5. When a page is set, the SQL_CALC_FOUND_ROWS
 * query is followed by foundRows for the total.
 */
package seltevo.billing.server.contract.logon;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;
import ru.seltevo.common.model.SearchResult;

import seltevo.billing.common.TimeUtils;

/**
 * Reads the logons to the web cabinets: tables contract_logon_ok and contract_logon_error.
 */
public class LogonManager {
    private final Connection con;

    public LogonManager(Connection con) {
        this.con = con;
    }

    /**
     * The successful logons of the contracts (comma list of ids, all when empty) in the result's period, one
     * page of them, oldest first.
     */
    public void searchLogonOk(String contracts, SearchResult<ContractLogonBase> result) throws BGException {
        try (PreparedStatement ps = prepare("l.session_id, l.password_type", "contract_logon_ok", contracts, result);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                ContractLogonOk logon = new ContractLogonOk();
                read(rs, logon);
                // Positions 5 and 6 are the columns passed to prepare, in that order.
                logon.setSessionId(rs.getString(5));
                logon.setPasswordType(rs.getString(6));
                result.getList().add(logon);
            }
            foundRows(result);
        } catch (SQLException | NumberFormatException e) {
            throw new BGException(e);
        }
    }

    /**
     * The failed logons, as {@link #searchLogonOk}.
     */
    public void searchLogonError(String contracts, SearchResult<ContractLogonBase> result) throws BGException {
        try (PreparedStatement ps = prepare("l.login, l.error_code, l.request_data", "contract_logon_error", contracts, result);
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                ContractLogonError logon = new ContractLogonError();
                read(rs, logon);
                logon.setLogin(rs.getString(5));
                logon.setErrorCode(rs.getInt(6));
                logon.setRequestData(rs.getString(7));
                result.getList().add(logon);
            }
            foundRows(result);
        } catch (SQLException | NumberFormatException e) {
            throw new BGException(e);
        }
    }

    private PreparedStatement prepare(String columns, String table, String contracts, SearchResult<ContractLogonBase> result)
        throws SQLException {
        List<Object> values = new ArrayList<Object>();
        // The shared columns come first so read can use fixed positions; WHERE true lets each
        // filter be appended with AND.
        StringBuilder query = new StringBuilder("SELECT SQL_CALC_FOUND_ROWS l.dt, l.cid, c.title, l.ip, ");
        query.append(columns).append(" FROM ").append(table).append(" AS l LEFT JOIN contract AS c ON c.id=l.cid WHERE true");
        List<Integer> cids = Utils.toIntegerList(contracts);
        if (cids.size() > 0) {
            query.append(" AND l.cid IN (");
            for (int i = 0; i < cids.size(); i++) {
                // One placeholder per id, so ids 3,7,9 give IN (?, ?, ?), and the ids are added to
                // values in the same order.
                query.append(i > 0 ? ", ?" : "?");
            }
            query.append(")");
            values.addAll(cids);
        }
        Period period = result.getPeriod();
        if (period != null && period.getDateFrom() != null) {
            query.append(" AND l.dt>=?");
            values.add(TimeUtils.convertDateToSqlDate(period.getDateFrom()));
        }
        if (period != null && period.getDateTo() != null) {
            // The end day is inclusive: the bound is the next day's start, compared with <, so
            // logons at any time of the last day are kept.
            query.append(" AND l.dt<?");
            values.add(TimeUtils.convertDateToSqlDate(TimeUtils.getNextDay(TimeUtils.convertDateToCalendar(period.getDateTo()))));
        }
        query.append(" ORDER BY l.dt");
        Page page = result.getPage();
        if (page != null) {
            query.append(" LIMIT ?, ?");
            // LIMIT takes the offset first and then the row count.
            values.add(page.getPageFirstRecordNumber());
            values.add(page.getPageSize());
        }
        PreparedStatement ps = con.prepareStatement(query.toString());
        for (int i = 0; i < values.size(); i++) {
            // Values were appended in placeholder order, contracts then dates then paging, so
            // index i+1 matches; setObject takes both the integers and the SQL dates.
            ps.setObject(i + 1, values.get(i));
        }
        // The caller closes the statement, here in the try-with-resources of the search methods.
        return ps;
    }

    private void read(ResultSet rs, ContractLogonBase logon) throws SQLException {
        // getTimestamp keeps the time of day of the logon.
        logon.setDateTime(rs.getTimestamp(1));
        logon.setContractId(rs.getInt(2));
        logon.setContractTitle(rs.getString(3));
        logon.setRemoteIP(rs.getString(4));
    }

    private void foundRows(SearchResult<ContractLogonBase> result) throws SQLException {
        // Without a page the query had no LIMIT and the list holds every row, so no total is asked
        // for.
        if (result.getPage() != null) {
            result.getPage().processFoundRows(con);
        }
    }
}
