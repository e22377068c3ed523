/*
 * Looks up the custom address values of one parameter, given by pid, in contract parameters or in
 * object parameters, depending on whoseParam. The matching rows come back into a table element as
 * data rows. The page state is written onto the table afterwards.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractParameterManager;
import seltevo.billing.server.contract.object.bean.ParamValueManager;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.XMLUtils;
import ru.seltevo.common.model.Page;
import ru.seltevo.common.model.SearchResult;

public class ActionAddressCustomEditor
	extends ActionBase
{

	public ActionAddressCustomEditor() {

	}

	public void doAction() throws BGException
	{
		int pid = getIntParameter("pid", -1);
		Page page = getPage();

		// A missing pid defaults to -1 and produces no table element at all. A pid of 0 still runs
		// the search.
		if (pid > -1)
		{
			String whoseParam = getParameter("whoseParam");

			Element table = createElement(rootNode, "table");

			//contract review
			if (whoseParam.equals("contract"))
			{
				SearchResult<String[]> searchResult = new SearchResult<String[]>();
				// The page is attached before the search so the manager can read it.
				searchResult.setPage(page);
				new ContractParameterManager(con).searchCustomAddress(searchResult, pid);

				XMLUtils.createListElement(table, "data", "row", searchResult.getList(), String[].class, new String[] { "contractId", "address",
						"comment", "parameterId", "title" });
			}
			// object review
			else if (whoseParam.equals("object"))
			{
				SearchResult<String[]> searchResult = new SearchResult<String[]>();
				searchResult.setPage(page);
				new ParamValueManager(con).searchCustomAddressParams(searchResult, pid);

				XMLUtils.createListElement(table, "data", "row", searchResult.getList(), String[].class, new String[] { "objectId", "address",
						"comment", "parameterId", "title" });
			}
			// This also runs when whoseParam is neither contract nor object. That case leaves a
			// table with page attributes but no data element.
			setPageAttribute(table, page);
		}
	}
}
