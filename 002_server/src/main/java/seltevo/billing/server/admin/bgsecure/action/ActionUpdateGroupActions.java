/*
 * Replaces a group's permitted actions, then its contract access settings: the contract group
 * mask, its mode and the two parameter id lists. Both writes use the same connection, and a
 * modules-changed event is queued to fire after commit.
 */
package seltevo.billing.server.admin.bgsecure.action;

import seltevo.billing.server.admin.bgsecure.action.base.ActionBase;
import seltevo.billing.server.admin.bgsecure.bean.GroupManager;
import seltevo.billing.server.admin.bgsecure.bean.GroupPermitionsManager;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSAction;
import ru.seltevo.bgbilling.kernel.module.server.event.ModulesChangedEvent;
import ru.seltevo.common.Utils;

public class ActionUpdateGroupActions extends ActionBase {

    @Override
    public void doAction() throws BGException
    {
        int id = getIntParameter("id", -1);
        String actions = getParameter("actions");
        long groups = getLongParameter("groups", -1);

        // Id must be positive and actions must be present; groups must be non-negative, so a
        // missing groups parameter (default -1) fails.
        if ((id <= 0) || (actions == null) || (groups < 0))
        {
            throw new BGIllegalArgumentException();
        }

        List<BGSAction> actionList = stringActionsToList(actions);

        GroupPermitionsManager manager = new GroupPermitionsManager(con);
        manager.updateGroupActions(id, actionList);

        // contractGroupsMode defaults to 1 when absent, and Utils.toList turns the pids and opids
        // strings into lists.
        new GroupManager(con)
                .updateGroupPermitions(id, groups,
                                       getIntParameter("contractGroupsMode", 1),
                                       Utils.toList(getParameter("pids")), Utils.toList(getParameter("opids")));

        context.publishAfterCommit(new ModulesChangedEvent(context.getUserId()));
    }

}
