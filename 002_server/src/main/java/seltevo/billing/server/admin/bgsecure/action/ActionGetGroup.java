/*
 * Loads one access group by id and writes its title, contract group settings, parameter id lists
 * and permitted actions as attributes of a single group element in the response.
 */
package seltevo.billing.server.admin.bgsecure.action;

import seltevo.billing.server.admin.bgsecure.action.base.ActionBase;
import seltevo.billing.server.admin.bgsecure.bean.Group;
import seltevo.billing.server.admin.bgsecure.bean.GroupManager;
import seltevo.billing.server.admin.bgsecure.bean.GroupPermitionsManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionGetGroup extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {
        // Id must be positive; a missing parameter becomes -1 and is rejected.
        int id = getIntParameter("id", -1);

        if (id <= 0) {
            throw new BGIllegalArgumentException();
        }

        Element groupEl = createElement(rootNode, "group");
        Group group = new GroupManager(con).getGroupById(id);

        groupEl.setAttribute("title", group.getTitle());
        // The contract groups are kept as a mask and written in the list form that
        // Utils.maskToEnum produces.
        groupEl.setAttribute("contractGroups", Utils.maskToEnum(group.getContractGroups()));
        groupEl.setAttribute("contractGroupsMode", String.valueOf(group.getContractGroupsMode()));
        groupEl.setAttribute("pids", Utils.toString(group.getRuleAccessContractParameter()));
        groupEl.setAttribute("opids", Utils.toString(group.getRuleAccessObjectParameter()));

        GroupPermitionsManager manager = new GroupPermitionsManager(con);
        // Actions are read through the permissions manager, not from the group record, and the
        // base helper joins them into one string.
        String actions  = actionsListToString(manager.getGroupActions(id));

        groupEl.setAttribute("actions", actions);
    }

}
