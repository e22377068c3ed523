/*
 * Returns one page of the query log as a table, filtered by period, user, contract and action
 * lists and an optional parameter value match. Rows are built from the entries that BGSQueryLogDao
 * returns. The page position is then attached to the table, and the whole root is prepared for
 * serialization.
 */
package seltevo.billing.server.admin.bgsecure.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ActionConType;
import seltevo.billing.server.admin.bgsecure.action.base.ActionBase;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.BGSQueryLogDao;
import ru.seltevo.bgbilling.kernel.bgsecure.server.bean.BGSQueryLogEntry;
import ru.seltevo.bgbilling.server.util.ServerUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.Period;

/**
 * Marked with connection type 2; this action reads through the context connection set instead
 * of con.
 */
@ActionConType(2)
public class ActionQueryLogTable extends ActionBase {
    @Override
    public void doAction() throws SQLException, BGException {
        Page page = getPage();
        Period period = getPeriod();
        // When userId is absent, -2 is passed to the DAO unchanged.
        int userId = getIntParameter("userId", -2);
        String actionList = getParameter("actions");
        String cidList = getParameter("contracts");
        String parameter = getParameter("parameter", "");
        String pvalue = getParameter("pvalue", "");
        // parameter, pvalue and isregexp go to the DAO as given; when they are absent, the empty
        // strings and false are passed.
        boolean isregexp = getBooleanParameter("isregexp", false);

        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");
        List<BGSQueryLogEntry> result = BGSQueryLogDao.getLogTable(context.getConnectionSet(), period, userId, cidList, actionList, parameter, pvalue, isregexp, page);
        for (BGSQueryLogEntry entry: result) {
            Element row = createElement(data, "row");
            row.setAttribute("dtime", TimeUtils.format(entry.getDate(), "dd.MM.yyyy HH:mm:ss"));
            row.setAttribute("user", entry.getUserName());
            row.setAttribute("ipaddr", entry.getRemoteAddr());
            row.setAttribute("contract", entry.getContractTitle());
            row.setAttribute("module", entry.getModuleName());
            row.setAttribute("action", entry.getActionTitle());
            row.setAttribute("query", entry.getQueryString());
        }
        // This runs after the loop with the same Page object that was passed to getLogTable, so
        // the attributes reflect that object's state after the query.
        setPageAttribute(table, page);
        ServerUtils.prepareElementToSerialize(rootNode);
    }
}
