/*
 * Checks id, pid and a non-empty title, then passes them to
 * ContractParameterManager.updateMultiListParameterValue and ignores the id it returns.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionUpdateMultiListValue extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		int id = getIntParameter( "id", -1 );
		int pid = getIntParameter( "pid", -1 );
		String title = getParameter( "title" );

		// As in the other checks, only -1 marks id or pid as missing.
		if( id == -1 || pid == -1 || Utils.isEmptyString(title))
		{
			throw new BGIllegalArgumentException();
		}

		ContractParameterManager contractManager = new ContractParameterManager( con );
		contractManager.updateMultiListParameterValue( id, pid, title );
	}
}
