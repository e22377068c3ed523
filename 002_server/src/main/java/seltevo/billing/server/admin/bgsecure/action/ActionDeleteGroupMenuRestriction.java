/*
 * Removes one menu visibility restriction from a group; the group id and the menu item value
 * together select the entry.
 */
package seltevo.billing.server.admin.bgsecure.action;

import seltevo.billing.server.admin.bgsecure.action.base.ActionBase;
import seltevo.billing.server.admin.bgsecure.bean.MenuRestrictManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

/**
 * Удаление элемента ограничения пунктов меню
 */
public class ActionDeleteGroupMenuRestriction extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {

        int id = getIntParameter("id", -1);
        String value = getParameter("value", null);

        // Id 0 passes this check, and only a negative or missing id (default -1) fails; value must
        // be present and non-blank.
        if (id < 0 || Utils.isBlankString(value)) {
            throw new BGIllegalArgumentException();
        }

        MenuRestrictManager msm = new MenuRestrictManager(con);
        // The group update action makes this same call to drop the old entry before it inserts a
        // replacement.
        msm.deleteGroupMenuRestriction(id, value);
    }
}
