/*
 * Returns the full settings of one contract parameter: its numeric type, title, the read, write,
 * history and always-visible flags, and its script as line elements built by stringToLines. An id
 * of 0 or less, including a missing one, is rejected with BGIllegalArgumentException.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.admin.bean.ContractParameterPref;
import seltevo.billing.server.admin.bean.ContractParameterPrefManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionContractParameter
	extends ActionBase
{
	public void doAction() throws SQLException, BGException
	{
		int id = getIntParameter("id", -1);
		if (id <= 0) {
			throw new BGIllegalArgumentException();
		}

		ContractParameterPref contractParameterPref = new ContractParameterPrefManager(con).getContractParameterPref(id);
		// An id with no stored parameter is not an error. The response simply has no parameter
		// element.
		if (contractParameterPref != null) {
			Element parameter = createElement(rootNode, "parameter");
			// pt carries the raw type number, unlike the list action, which sends a label.
			parameter.setAttribute("pt", String.valueOf(contractParameterPref.getType()));
			parameter.setAttribute("title", contractParameterPref.getTitle());
			parameter.setAttribute("read", String.valueOf(contractParameterPref.isRead()));
			parameter.setAttribute("write", String.valueOf(contractParameterPref.isWrite()));
			parameter.setAttribute("history", String.valueOf(contractParameterPref.isHistory()));
			parameter.setAttribute("alwaysVisible", String.valueOf(contractParameterPref.isAlwaysVisible()));

			Element script = createElement(parameter, "script");
			stringToLines(script, contractParameterPref.getScript());
		}
	}
}
