/*
 * Deletes one custom value of a multi-list parameter through deleteMultiListCustomValue, using
 * "pid" and "customValue". A pid of -1, the missing default, raises an illegal-argument exception.
 * A missing customValue raises a message exception before the delete.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;

public class ActionDeleteMultiListCustomValue extends ActionBase {

	@Override
	public void doAction() throws SQLException, BGException {
		int pid = getIntParameter("pid", -1); 
        if (pid == -1) {
            throw new BGIllegalArgumentException();
        }
        
        String customValue = getParameter("customValue", null); 
        
        ContractParameterManager man = new ContractParameterManager(con);

        if (customValue == null) {
            throw new BGMessageException("Значение не выбрано!");
        }    
        
        man.deleteMultiListCustomValue(customValue, pid);
	}

}
