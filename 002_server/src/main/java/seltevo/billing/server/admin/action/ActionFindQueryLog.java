/*
 * Lists one page of entries from a monthly query log table for an admin view. The date range is
 * always applied; user, contract ids and action ids are optional filters. Rows go into a table
 * element. doAction builds one select, with buildWhereString adding the filters and toIdList
 * turning comma lists into integer id lists. Each row is written as it is read, and rows with a
 * positive contract id are recorded by that id. A second select then swaps those ids for contract
 * titles, so the id-to-element map must be complete before it runs.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.Page;

public class ActionFindQueryLog extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {
        // -1 is the no-filter value, because buildWhereString adds a user condition only when
        // userId > -1.
        int userId = getIntParameter("userId", -1);
        Date date1 = getDateParameter("date1", null);
        Date date2 = getDateParameter("date2", null);
        // The calendar starts at the current time and takes date1 only when it is given. Its month
        // and year name the table, so rows are read from date1's month table alone.
        java.util.Calendar cal1 = new java.util.GregorianCalendar();
        if (date1 != null)
            cal1.setTime(date1);
        int mm = cal1.get(java.util.Calendar.MONTH) + 1;
        int yy = cal1.get(java.util.Calendar.YEAR);
        String actionList = getParameter("actionList", null);
        String cidList = getParameter("contractList", null);
        Page page = getPage();
        StringBuffer query;
        PreparedStatement ps;
        ResultSet rs;
        String tableName;

        StringBuffer contractIds = new StringBuffer();
        Map<String, List<Element>> contractElement = new HashMap<String, List<Element>>();

        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");
        // The month is padded to two digits, so month 3 gives the year followed by "03".
        tableName = "query_log_" + yy + (mm < 10 ? "0" : "") + mm;
        query = new StringBuffer();
        query.append("SELECT SQL_CALC_FOUND_ROWS t2.name, t1.ip, t1.dt, t1.query, t1.cid, ");
        query.append("concat( t1.module, ' + ', t1.action ) FROM ");
        query.append(tableName);
        query.append(" AS t1, user AS t2");
        // Table t3 is joined only when actions are filtered, because only then does
        // buildWhereString compare t3.id. Both branches leave the WHERE ready for the user join
        // condition that follows.
        if (actionList != null && actionList.length() > 0) {
            query.append(", user_module_action AS t3 ");
            query.append("WHERE t1.action=t3.action AND t1.module=t3.module AND");
        } else
            query.append(" WHERE");
        query.append(" t1.user=t2.id");
        buildWhereString(userId, actionList, cidList, query);
        // buildWhereString always ends with the two date placeholders. So parameters 1 and 2 are
        // the dates, and 3 and 4 are the LIMIT offset and size.
        query.append(" ORDER BY t1.dt LIMIT ?, ?");
        ps = con.prepareStatement(query.toString());
        ps.setDate(1, TimeUtils.convertDateToSqlDate(date1));
        ps.setDate(2, TimeUtils.convertDateToSqlDate(date2));
        ps.setInt(3, page.getPageFirstRecordNumber());
        ps.setInt(4, page.getPageSize());
        rs = ps.executeQuery();
        while (rs.next()) {
            StringTokenizer st;
            Element element;
            String cid;
            String queryStr;

            cid = rs.getString(5);
            queryStr = rs.getString(4);
            StringBuffer queryText = new StringBuffer();
            if (queryStr != null) {
                // Multi-line query text is joined with "; ", so "a\nb" becomes "a; b".
                // StringTokenizer skips empty tokens, so blank lines disappear.
                st = new StringTokenizer(queryStr, "\n");
                while (st.hasMoreTokens()) {
                    queryText.append(st.nextToken());
                    if (st.hasMoreTokens())
                        queryText.append("; ");
                }
            }
            element = createElement(data, "row");
            element.setAttribute("f0", queryText.toString());
            element.setAttribute("f1", rs.getString(3));
            element.setAttribute("f2", rs.getString(1));
            element.setAttribute("f3", rs.getString(2));
            element.setAttribute("f4", cid); //заменено название договора на id
            element.setAttribute("f5", rs.getString(6));
            // getInt gives 0 for SQL NULL, so rows with no contract stay out of the title lookup
            // and keep the raw cid in f4.
            if (rs.getInt(5) > 0) {
                if (contractIds.length() > 0)
                    contractIds.append(", ");

                // contractIds may repeat an id when several rows share a contract; IN tolerates
                // duplicates, and the map groups every row element under one key.
                contractIds.append(cid);
                List<Element> list = contractElement.get(cid);
                if (list == null) {
                    list = new ArrayList<Element>();
                    contractElement.put(cid, list);
                }
                list.add(element);
            }
        }
        rs.close();
        ps.close();
        // Runs after the SQL_CALC_FOUND_ROWS select and before the title select is issued on the
        // same connection.
        page.processFoundRows(con);

        setPageAttribute(table, page);
        table.setAttribute("allRecord", String.valueOf(page.getRecordCount()));
        //заменяем id на title договора
        if (contractIds.length() > 0) {
	    query = new StringBuffer();
    	    query.append("SELECT id, title FROM contract WHERE id IN ( ");
	    query.append(contractIds.toString());
	    query.append(" )");
	    ps = con.prepareStatement(query.toString());
	    rs = ps.executeQuery();
	    while (rs.next()) {
	        String contractTitle = rs.getString(2);
	        // Titles are matched by the id text the contract select returns, which must equal the
	        // cid string read from the log.
	        List<Element> list = contractElement.get(rs.getString(1));
	        for (Element element : list) {
	            element.setAttribute("f4", contractTitle);
	        }
	    }
	    rs.close();
    	    ps.close();
	}
    }

    /**
     * Appends filters to a query that already has a WHERE. The date range runs from date1 up to
     * the day after date2, so all of date2 is included.
     */
    private void buildWhereString(int userId, String actionList, String cidList, StringBuffer query) {
        if (userId > -1) {
            query.append(" AND t1.user=");
            query.append(userId);
        }
        if (cidList != null && cidList.length() > 0) {
            query.append(" AND t1.cid IN ( ");
            query.append(toIdList(cidList));
            query.append(" )");
        }
        if (actionList != null && actionList.length() > 0) {
            query.append(" AND t3.id IN ( ");
            query.append(toIdList(actionList));
            query.append(" )");
        }
        query.append(" AND t1.dt>=? AND t1.dt<DATE_ADD( ?, INTERVAL 1 DAY )");
    }

    // accepts only a comma-separated list of integer ids
    private static String toIdList(String list) {
        StringBuilder result = new StringBuilder();
        // Each token is trimmed and parsed, so "3, 5" becomes "3,5". An empty or non-numeric
        // token, as in "3,,5", throws NumberFormatException, while trailing commas are dropped by
        // split.
        for (String token : list.split(",")) {
            if (result.length() > 0)
                result.append(",");
            result.append(Integer.parseInt(token.trim()));
        }
        return result.toString();
    }
}
