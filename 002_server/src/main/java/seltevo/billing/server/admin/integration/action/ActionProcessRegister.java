/*
 * Processes a register that is not yet processed, on behalf of the current user.
 */
package seltevo.billing.server.admin.integration.action;

import seltevo.billing.server.admin.integration.action.base.ActionBase;
import seltevo.billing.server.admin.integration.bean.Register;
import seltevo.billing.server.admin.integration.bean.RegisterManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;

public class ActionProcessRegister extends ActionBase {
    public void doAction() throws SQLException, BGException {

        // A missing or negative id is rejected. An id with no matching register does nothing.
        int id = getIntParameter("id", -1);
        if (id < 0){
            throw new BGIllegalArgumentException();
        }

        RegisterManager prm = new RegisterManager(con);

        Register pr = prm.getRegisterById(id);
        if (pr != null){
            // A register that is already processed is refused with a message, so it is never
            // passed to processRegister again here.
            if (pr.isProcessed()) {
                throw new BGMessageException("Реестр уже проведен!");
            }
            prm.processRegister(userID, pr);
        }
    }
}
