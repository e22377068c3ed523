/*
 * Moves a contract parameter preference, given by id, in the requested direction. The actual
 * reordering is left to ContractParameterPrefManager.moveParam.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.admin.bean.ContractParameterPrefManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;

public class ActionMove extends ActionBase
{
    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter( "id", -1 );
        int direction = getIntParameter( "direction", 0 );

        // A missing id defaults to -1 and is rejected. direction defaults to 0 and is passed on
        // unchecked.
        if( id < 0 )
            throw new BGIllegalArgumentException();

        new ContractParameterPrefManager( con ).moveParam( id, direction );
    }
}
