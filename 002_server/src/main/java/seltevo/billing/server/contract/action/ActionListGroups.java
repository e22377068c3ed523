/*
 * Writes the enabled contract groups, in the id order of ContractGroupManager.getGroupList, under
 * a groups element of the response root.
 */
package seltevo.billing.server.contract.action;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.contract.bean.ContractGroup;
import seltevo.billing.server.contract.bean.ContractGroupManager;

/**
 * The contract groups in use: {@code <groups><item id title/></groups>}.
 */
public class ActionListGroups extends ActionBase {
    @Override
    public void doAction() throws BGException {
        Element groups = createElement(rootNode, "groups");
        for (ContractGroup group : new ContractGroupManager(con).getGroupList()) {
            // Groups whose enable column is not 1 are left out; a load failure comes out of
            // doAction as BGException.
            if (group.isEnabled()) {
                addListItem(groups, group.getId(), group.getTitle());
            }
        }
    }
}
