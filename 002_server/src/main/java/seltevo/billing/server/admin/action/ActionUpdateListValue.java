/*
 * Checks id, pid and title, then hands them to ContractParameterManager.updateListValue, whose
 * returned id is not used.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionUpdateListValue extends ActionBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter( "id", -1 );
        int pid = getIntParameter( "pid", -1 );
        String title = getParameter( "title" );

        // Only -1 counts as missing for id and pid, so 0 passes. Which titles count as empty is
        // decided by Utils.isEmptyString.
        if (id == -1 || pid == -1 || Utils.isEmptyString(title))
        {
            throw new BGIllegalArgumentException();
        }

        ContractParameterManager manager = new ContractParameterManager( con );
        manager.updateListValue( id, pid, title );
    }
}
