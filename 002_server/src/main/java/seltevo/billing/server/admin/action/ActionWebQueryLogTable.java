/*
 * Builds a paged table of web-cabinet query log entries for one month, read through the slave
 * connection. The month comes from the start of the requested period. The table
 * web_query_log_MMyyyy is tried first, then the name given by ServerUtils.getMonthTableName; if
 * neither exists, the table comes back with no rows and no page attributes. One WHERE clause is
 * shared by the page query and the count query. It limits rows to the period, applies a LIKE
 * filter on the query text, and adds an optional contract list.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ActionConType;
import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.Utils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

/**
 *  Логи запросов веб-кабинетов
 *
 */
@ActionConType(2)
public class ActionWebQueryLogTable extends ActionBase
{
    @Override
    public void doAction()
            throws SQLException, BGException
    {
        Period period = getPeriod();

        String cidList = getParameter("contracts");
        // The filter is wrapped in % on both sides, so an empty query_filter matches every row. It
        // is bound as a parameter rather than written into the SQL text.
        String queryFilter = "%" + getParameter("query_filter", "") + "%";

        StringBuffer filterString = new StringBuffer();
        filterString.append(" WHERE dtime>='");
        filterString.append(TimeUtils.formatSQLDate(period.getDateFrom()));
        filterString.append("' AND dtime<'");
        // The upper bound is the day after dateTo with a strict <, so entries from the whole of
        // dateTo are included; a period ending on the 10th becomes dtime < the 11th.
        filterString.append(TimeUtils.formatSQLDate(TimeUtils.getNextDay(TimeUtils.convertDateToCalendar(period.getDateTo()))));
        filterString.append("' ");

        filterString.append(" AND query LIKE ?");

        if (Utils.notEmptyString(cidList))
        {
            // the list is put into the SQL text, so only a list of integers is accepted
            if (!cidList.matches("\\s*-?\\d+(\\s*,\\s*-?\\d+)*\\s*"))
            {
                throw new BGIllegalArgumentException();
            }
            filterString.append(" AND cid IN ( ");
            filterString.append(cidList);
            filterString.append(" ) ");
        }

        Page page = getPage();

        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        // Only the month of dateFrom picks the table. A period spanning two months therefore reads
        // just the first month's table, while the date filter still names the whole period.
        String tableName = "web_query_log_" + TimeUtils.format(period.getDateFrom(), "MMyyyy");
        String tableName2 = ServerUtils.getMonthTableName("web_query_log", period.getDateFrom());
        boolean ok = false;
        ResultSet rs = null;
        PreparedStatement ps = null;

        if (ServerUtils.tableExists(conSlave, tableName))
        {
            StringBuffer query = new StringBuffer();
            query.setLength(0);
            // This table holds ids, so titles are joined from contract and module. LEFT JOIN keeps
            // entries whose contract or module row is gone, giving null titles.
            query.append("SELECT log.dtime, contract.title, log.ip, ");
            query.append("module.title, log.query ");
            query.append("FROM ");
            query.append(tableName);
            query.append(" AS log ");
            query.append(" LEFT JOIN contract ON log.cid=contract.id ");
            query.append(" LEFT JOIN module ON log.mid=module.id ");
            query.append(filterString);
            query.append(" ORDER BY dtime ");
            query.append(" LIMIT ?, ?");
            ps = conSlave.prepareStatement(query.toString());

            ps.setString(1, queryFilter);
            // The offset counts from a 1-based page index; page 3 of size 25 skips 50 rows and
            // returns up to 25.
            ps.setInt(2, (page.getPageIndex() - 1) * page.getPageSize());
            ps.setInt(3, page.getPageSize());
            rs = ps.executeQuery();

            ok = true;
        }
        else if (ServerUtils.tableExists(conSlave, tableName2))
        {
            StringBuffer query = new StringBuffer();
            query.setLength(0);
            // This table holds the titles itself, so no join is needed. Its column order matches
            // the first query, so the row loop reads both results alike.
            query.append("SELECT dtime, c_title, ip, ");
            query.append("m_title, query ");
            query.append("FROM ");
            query.append(tableName2);
            query.append(" ");
            query.append(filterString);
            query.append(" ORDER BY dtime ");
            query.append(" LIMIT ?, ?");
            ps = conSlave.prepareStatement(query.toString());

            ps.setString(1, queryFilter);
            ps.setInt(2, (page.getPageIndex() - 1) * page.getPageSize());
            ps.setInt(3, page.getPageSize());
            rs = ps.executeQuery();

            ok = true;
            // tableName is switched so that the count query below runs against the same table as
            // the page query.
            tableName = tableName2;
        }

        if (ok)
        {
            while (rs.next())
            {
                Element row = createElement(data, "row");

                String requestQuery = getStringValue(rs.getString(5), "");

                row.setAttribute("dtime", TimeUtils.formatFullDate(rs.getTimestamp(1)));
                row.setAttribute("contract", getStringValue(rs.getString(2), ""));
                row.setAttribute("ip", rs.getString(3));
                // A null module title shows as "???", and a null contract title (line above) as an
                // empty string.
                row.setAttribute("module", getStringValue(rs.getString(4), "???"));
                // Line breaks inside a logged query become "; " so the value fits in a single
                // attribute.
                row.setAttribute("query", requestQuery.replaceAll("\n", "; "));


            }
            rs.close();
            ps.close();

            // The count reuses filterString, whose only placeholder is the LIKE, so parameter 1 is
            // again queryFilter. It counts all matching rows, not just this page.
            StringBuffer query = new StringBuffer(400);
            query.append("SELECT COUNT(*) FROM ");
            query.append(tableName);
            query.append(filterString);

            int records = 0;

            ps = conSlave.prepareStatement(query.toString());

            ps.setString(1, queryFilter);
            rs = ps.executeQuery();

            if (rs.next())
            {
                records = rs.getInt(1);
            }
            ps.close();

            page.setRecordCount(records);

            table.setAttribute("allRecord", String.valueOf(records));

            setPageAttribute(table, page);
        }
    }

    /**
     * Returns defaultValue when value is null; otherwise returns value unchanged.
     */
    protected String getStringValue(String value, String defaultValue)
    {
        return value != null ? value : defaultValue;
    }
}
