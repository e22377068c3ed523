/*
 * Creates or edits one contract parameter definition. With no positive id but a positive type pt,
 * it builds a new ContractParameterPref of that type; otherwise it loads the existing one by id.
 * The title, script and access flags from the request are then applied and saved through
 * ContractParameterPrefManager. Two change events are queued for after commit.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.admin.bean.ContractParameterPref;
import seltevo.billing.server.admin.bean.ContractParameterPrefManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractParameterGroupAttrModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractParameterGroupModifiedEvent;

public class ActionUpdateContractParameter extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		int id = getIntParameter("id", 0);
		int pt = getIntParameter("pt", -1);
		
		String title = getParameter("title");
		
		if(title == null) throw new BGIllegalArgumentException();
		
		ContractParameterPrefManager manager = new ContractParameterPrefManager(con);
		ContractParameterPref pref = null;
		// If id <= 0 and pt is also missing, the load branch runs with that id.
		if(id <= 0 && pt > 0)
		{
			pref = new ContractParameterPref();
			pref.setType(pt);
		}
		else
		{
			pref = manager.getContractParameterPref(id);
		}
				
		pref.setTitle(title);
		// Every flag defaults to false, so a flag missing from the request is cleared, not left as
		// it was.
		pref.setScript(getParameter("script", ""));
		pref.setHistory(getBooleanParameter("history", false));
		pref.setWrite(getBooleanParameter("write", false));
		pref.setRead(getBooleanParameter("read", false));
		pref.setAlwaysVisible(getBooleanParameter("alwaysVisible", false));
		manager.updateContractParameterPref(pref);

		// Both the attribute event and the group event go out, each carrying only the acting user.
		context.publishAfterCommit(new ContractParameterGroupAttrModifiedEvent(userID, null, null));
        context.publishAfterCommit(new ContractParameterGroupModifiedEvent(userID, null, null));
	}
}
