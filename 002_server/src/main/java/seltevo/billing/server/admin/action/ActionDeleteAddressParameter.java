/*
 * Deletes one address parameter through AddressManager.deleteAddressParam, using the "pid" request
 * parameter and the cid field. A pid of zero or less, including the missing-parameter default -1,
 * does nothing.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.admin.bean.AddressManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Удалить параметр адреса.
 */
public class ActionDeleteAddressParameter extends ActionBase {

    

    @Override
    public void doAction() throws SQLException, BGException {
        int pid = getIntParameter( "pid", -1 );
        if( pid > 0 ){
            AddressManager manager = new AddressManager( con, setup );
            manager.deleteAddressParam( cid, pid );
        }
    }

}
