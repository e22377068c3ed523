/*
 * Deletes a multi-list value by the "id" request parameter, refusing with a message exception when
 * isMultiListValueUsed reports that contracts use it. The id is not checked, so a missing one
 * arrives as -1.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;

public class ActionDeleteMultiListValue extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		int id = getIntParameter("id", -1); 
		
		ContractParameterManager man = new ContractParameterManager(con);
	
		if(man.isMultiListValueUsed(id))
			throw new BGMessageException("Значение мультисписка используется в договорах");
		
		man.deleteMultiListValue(id);
	}

}
