/*
 * Lists all access groups as id and title items and can add to each item the number of users in
 * that group.
 */
package seltevo.billing.server.admin.bgsecure.action;

import seltevo.billing.server.admin.bgsecure.action.base.ActionBase;
import seltevo.billing.server.admin.bgsecure.bean.GroupManager;

import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.ListItem;

public class ActionGroupList extends ActionBase {
    @Override
    public void doAction() throws BGException
    {
        Map<Integer, Integer> groupUsers =  null;

        GroupManager groupManager = new GroupManager(con);

        // The count query runs only when addUsersCount is true; otherwise groupUsers stays null
        // and no users attribute is written.
        if (getBooleanParameter("addUsersCount", false))
        {
            groupUsers = groupManager.getGroupUserCount();
        }

        Element listElement = createElement(rootNode, "list");

        for (ListItem listItem : groupManager.getGroupList())
        {
            Element itemElement = addListItem(listElement, listItem.getId(), listItem.getTitle());

            if (groupUsers != null)
            {
                // A group with no entry in the count map gets users="0".
                itemElement.setAttribute("users", String.valueOf(groupUsers.getOrDefault(listItem.getId(), 0)));
            }
        }
    }
}
