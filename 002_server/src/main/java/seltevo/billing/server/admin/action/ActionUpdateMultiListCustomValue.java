/*
 * Stores a multi-list parameter value with a custom value. It stops with a message when
 * checkMultiListValue(id, pid) reports that the value already exists. For id > 0 the title comes
 * from getMultiListTitle. The id returned by updateMultiListParameterValue is passed to
 * replaceMultiListCustomValues.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;

public class ActionUpdateMultiListCustomValue extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		int id = getIntParameter( "id", -1 );
		int pid = getIntParameter( "pid", -1 );
		String title = getParameter( "title" );
		// customValue defaults to an empty string rather than null.
		String customValue = getParameter( "customValue", "" );
		
		if( id == -1 || pid == -1 )
		{
			throw new BGIllegalArgumentException();
		}

		ContractParameterManager manager = new ContractParameterManager( con );
		
		// The duplicate check runs before the title lookup and any write, so a rejected request
		// changes nothing.
		if( manager.checkMultiListValue( id, pid ) )
		{
			throw new BGMessageException( "Попытка добавить значение, которое уже есть в договоре!" );
		}
		
		if( id > 0 )
		{
			title = manager.getMultiListTitle( id );
		}
		
		int newId = manager.updateMultiListParameterValue( id, pid, title );
		manager.replaceMultiListCustomValues( newId, pid, customValue );
	}
}
