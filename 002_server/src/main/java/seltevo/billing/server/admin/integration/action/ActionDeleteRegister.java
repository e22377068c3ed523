/*
 * Deletes the register named by the id request parameter, together with its items, unless that
 * register has already been processed.
 */
package seltevo.billing.server.admin.integration.action;

import seltevo.billing.server.admin.integration.action.base.ActionBase;
import seltevo.billing.server.admin.integration.bean.Register;
import seltevo.billing.server.admin.integration.bean.RegisterItemManager;
import seltevo.billing.server.admin.integration.bean.RegisterManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;

public class ActionDeleteRegister extends ActionBase {

    public void doAction() throws SQLException, BGException {
        // A missing id defaults to -1, so an absent id and a negative id both end in an
        // illegal-argument error.
        int id = getIntParameter ("id", -1);
        if (id < 0){
            throw new BGIllegalArgumentException();
        }

        RegisterManager prm = new RegisterManager(con);
        RegisterItemManager prim = new RegisterItemManager(con);
        Register pr = prm.getRegisterById(id);
        // An id with no matching register is ignored and no error is raised.
        if (pr != null) {
            if (pr.isProcessed()){
                throw new BGMessageException("Нельзя удалять проведенный реестр!");
            }
            // The register's items are deleted first and the register row last.
            prim.deleteRegisterItems(pr);
            prm.deleteRegister(id);
        }
    }
}
