/*
 * Builds a ContractGroup from request parameters and saves it through
 * ContractGroupManager.updateGroup.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractGroup;
import seltevo.billing.server.contract.bean.ContractGroupManager;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

@Deprecated
public class ActionUpdateContractGroup extends ActionBase
{
	@Override
	public void doAction() throws BGException
	{
		ContractGroup contractGroup = new ContractGroup();
		
		contractGroup.setId(getIntParameter("id", -1));		
		contractGroup.setTitle(getParameter("title"));
		// Only an exact 1 counts as true. A missing "enable" leaves the group disabled, and a
		// missing "editable" leaves it editable.
		contractGroup.setEnabled(getIntParameter("enable", 0) == 1);
		contractGroup.setEditable(getIntParameter("editable", 1) == 1);
		contractGroup.setComment(getParameter("comment"));	
		
		// The id must lie in 0..62 inclusive, so a missing id (-1) is rejected along with a
		// missing title.
		if( contractGroup.getTitle() == null || (contractGroup.getId() < 0 || contractGroup.getId() > 62))
		{
			throw new BGIllegalArgumentException();
		}
			
		new ContractGroupManager( con ).updateGroup(contractGroup);
	} 
}
