/*
 * Builds a paged table of web-cabinet logon attempts. logType "ok" fetches successful logons
 * through LogonManager.searchLogonOk; any other value fetches failed ones through
 * searchLogonError. Both calls fill the same SearchResult, which carries the request's page and
 * period in and the found items out. Each item becomes a row element under table/data, and the
 * page attributes are set on the table at the end from the page held by searchResult.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.contract.logon.ContractLogonBase;
import seltevo.billing.server.contract.logon.ContractLogonError;
import seltevo.billing.server.contract.logon.ContractLogonOk;
import seltevo.billing.server.contract.logon.LogonManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.SearchResult;

/**
 *  Логи попыток авторизации веб-кабинетов
 *
 */
public class ActionWebLogonLog extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        String logType = getParameter("logType", "ok");
        // contracts is passed to LogonManager exactly as received and may be null.
        String contracts = getParameter("contracts", null);

        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        LogonManager logonManager = new LogonManager(con);
        // Page and period are set before the search so that LogonManager receives them along with
        // the result holder.
        SearchResult<ContractLogonBase> searchResult = new SearchResult<ContractLogonBase>();
        searchResult.setPage(getPage());
        searchResult.setPeriod(getPeriod());

        // Any value other than "ok", including an absent-but-defaulted typo, shows the error log.
        if ("ok".equals(logType))
        {
            Element row = null;

            logonManager.searchLogonOk(contracts, searchResult);
            for (Object item : searchResult.getList())
            {
                // Items are walked as Object and cast, so the list is expected to hold only
                // ContractLogonOk here.
                ContractLogonOk contractLogonOk = (ContractLogonOk) item;

                row = createElement(data, "row");
                row.setAttribute("ip", contractLogonOk.getRemoteIP());
                // Dates use day.month.year with seconds on a 24-hour clock, the same format as the
                // error branch.
                row.setAttribute("date", TimeUtils.format(contractLogonOk.getDateTime(), "dd.MM.yyyy HH:mm:ss"));
                row.setAttribute("sessionId", contractLogonOk.getSessionId());
                row.setAttribute("contract", contractLogonOk.getContractTitle());
                row.setAttribute("passwordType", contractLogonOk.getPasswordType());
            }
        }
        else
        {
            Element row = null;

            logonManager.searchLogonError(contracts, searchResult);
            for (Object item : searchResult.getList())
            {
                ContractLogonError contractLogonError = (ContractLogonError) item;

                // Error code and request data are joined as "[code] data"; for example, code 3
                // with data "login=x" gives "[3] login=x".
                StringBuilder builder = new StringBuilder();
                builder.append("[");
                builder.append(contractLogonError.getErrorCode());
                builder.append("] ");
                builder.append(contractLogonError.getRequestData());

                row = createElement(data, "row");
                row.setAttribute("ip", contractLogonError.getRemoteIP());
                row.setAttribute("date", TimeUtils.format(contractLogonError.getDateTime(), "dd.MM.yyyy HH:mm:ss"));
                row.setAttribute("login", contractLogonError.getLogin());
                row.setAttribute("errorCode", builder.toString());
                row.setAttribute("contract", contractLogonError.getContractTitle());
            }
        }

        setPageAttribute(table, searchResult.getPage());
    }
}
