/*
 * Saves a group's title and comment under the given id and echoes the id back on the response
 * root.
 */
package seltevo.billing.server.admin.bgsecure.action;

import seltevo.billing.server.admin.bgsecure.action.base.ActionBase;
import seltevo.billing.server.admin.bgsecure.bean.Group;
import seltevo.billing.server.admin.bgsecure.bean.GroupManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

public class ActionUpdateGroup extends ActionBase {

    public void doAction() throws SQLException, BGException
    {
        int id = getIntParameter("id", -1);
        String title = getParameter("title");
        String comment = getParameter("comment", "");

        // Id 0 is accepted and only a negative or missing id fails; a blank or missing title is
        // rejected, while a missing comment becomes an empty string.
        if ((id < 0) || Utils.isBlankString(title))
        {
            throw new BGIllegalArgumentException();
        }

        Group group = new Group();

        group.setId(id);
        group.setTitle(title);
        group.setComment(comment);

        new GroupManager(con).updateGroup(group);

        // The id is read from the object after updateGroup returns, so it shows any id set on it
        // during the call.
        rootNode.setAttribute("id", String.valueOf(group.getId()));
    }

}
