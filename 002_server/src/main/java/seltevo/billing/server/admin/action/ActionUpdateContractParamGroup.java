/*
 * Renames a contract parameter group and replaces its set of parameters. buf_pid lists candidate
 * parameter ids and buf_en holds a flag at the same position for each one; only ids whose flag is
 * "1" are kept. The new title is saved through ContractParameterGroupNameDao.
 * ContractParameterGroupManager then drops all of the group's parameters and adds back the kept
 * ones. A ContractParameterGroupModifiedEvent is queued to publish after commit.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.admin.bean.ContractParameterGroupManager;

import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.ContractParameterGroupName;
import ru.seltevo.bgbilling.kernel.contract.api.common.bean.parameter.ContractParameterGroup;
import ru.seltevo.bgbilling.kernel.contract.api.common.event.ContractParameterGroupModifiedEvent;
import ru.seltevo.bgbilling.kernel.contract.api.server.bean.ContractParameterGroupNameDao;
import ru.seltevo.common.Utils;

public class ActionUpdateContractParamGroup extends ActionBase
{
	@Override
	public void doAction() throws BGException
	{
		String buf_en = getParameter( "buf_en", null ); 	//флаги включения параметров в группу
		String buf_pid = getParameter( "buf_pid", null );  	//== список с возможными параметрами
		int gid = getIntParameter( "gid", -1 ); 			//== номер группы
		String name = getParameter( "name", null );
		
		// gid is not checked, so a missing gid goes on as -1.
		if( buf_en == null || buf_pid == null || name == null )
			throw new BGIllegalArgumentException();
		
		List<Integer> pids = new ArrayList<>(); 	//массив параметров
		List<String> pid = Utils.toList( buf_pid );
		List<String> en = Utils.toList( buf_en );
		
		int i = 0;
		// The loop follows pid's length, so en needs at least as many entries or en.get throws.
		// Example: pid [3,5,7] with en [1,0,1] gives pids [3,7].
		while( i < pid.size() )
		{
			if( "1".equals( en.get( i ) ) )
			{
				// A non-numeric id here throws NumberFormatException before anything is written.
				pids.add( new Integer( pid.get( i ) ) );
				
			}
			i++;
		}
		
		ContractParameterGroupName contractParameterGroupName = new ContractParameterGroupName();
		contractParameterGroupName.setId( gid );
		contractParameterGroupName.setTitle( name );
		ContractParameterGroupNameDao contractParameterGroupNameDao = new ContractParameterGroupNameDao( con );
		contractParameterGroupNameDao.update( contractParameterGroupName );
		contractParameterGroupNameDao.recycle();

		ContractParameterGroupManager groupManager = new ContractParameterGroupManager(con); 
		// Deleting before adding makes the group end up holding exactly pids, with no parameters
		// left over from before.
		groupManager.deleteAllParameterInGroup(contractParameterGroupName.getId());		
		groupManager.addParameterInGroup(contractParameterGroupName.getId(), pids);
		     
		ContractParameterGroup contractParameterGroup = new ContractParameterGroup();
		contractParameterGroup.setId( gid );
		contractParameterGroup.setTitle(name);		

        // The event carries only the acting user, with nulls for the other two arguments.
        context.publishAfterCommit(new ContractParameterGroupModifiedEvent(userID, null, null));	
	}
}
