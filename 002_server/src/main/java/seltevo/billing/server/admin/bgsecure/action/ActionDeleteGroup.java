/*
 * Deletes one access group: its action permissions are cleared first, then the group itself is
 * removed, and a modules-changed event is queued to fire only after the transaction commits.
 */
package seltevo.billing.server.admin.bgsecure.action;

import seltevo.billing.server.admin.bgsecure.action.base.ActionBase;
import seltevo.billing.server.admin.bgsecure.bean.GroupManager;
import seltevo.billing.server.admin.bgsecure.bean.GroupPermitionsManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.module.server.event.ModulesChangedEvent;

public class ActionDeleteGroup extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        // A missing id falls back to -1, so an absent, zero or negative id is rejected below.
        int id = getIntParameter("id", -1);

        if (id <= 0) {
            throw new BGIllegalArgumentException();
        }

        new GroupPermitionsManager(con).updateGroupActions(id, null);

        new GroupManager(con).deleteGroup(id);

        context.publishAfterCommit(new ModulesChangedEvent(context.getUserId()));
    }
}
