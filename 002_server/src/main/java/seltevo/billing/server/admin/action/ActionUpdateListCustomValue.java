/*
 * Stores a list parameter value together with a custom value. When id > 0 the request title is
 * replaced by manager.getListTitle(id). The id returned by updateListValue is then the one passed
 * to replaceCustomListValue.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionUpdateListCustomValue extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		int id = getIntParameter( "id", -1 );
		int pid = getIntParameter( "pid", -1 );
		String title = getParameter( "title" );
		// customValue has no default and stays null when absent.
		String customValue = getParameter("customValue");
		
		// Only -1 is rejected, so id 0 passes and keeps the title from the request.
		if( id == -1 || pid == -1 )
		{
			throw new BGIllegalArgumentException();
		}

		ContractParameterManager manager = new ContractParameterManager( con );
		
		if( id > 0 )
		{
			title = manager.getListTitle( id );
		}
		
		int newId = manager.updateListValue( id, pid, title );
		manager.replaceCustomListValue( newId, pid, customValue );
	}
}
