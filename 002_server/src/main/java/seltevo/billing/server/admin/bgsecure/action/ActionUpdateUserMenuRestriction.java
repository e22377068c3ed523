/*
 * Adds or edits one menu visibility restriction of a user; an edit deletes the old entry and then
 * inserts the new one.
 */
package seltevo.billing.server.admin.bgsecure.action;

import seltevo.billing.server.admin.bgsecure.action.base.ActionBase;
import seltevo.billing.server.admin.bgsecure.bean.MenuRestrictManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.common.Utils;

/**
 * Изменение ограничения видимости пункта меню
 */
public class ActionUpdateUserMenuRestriction extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {

        int id = getIntParameter("id", -1);
        String menu_id = getParameter("menu_id", "");
        boolean hide = getBooleanParameter("hide", false);
        // new defaults to true, so without it the call only inserts; with new=false, old_value
        // names the entry that is removed first.
        boolean isNew = getBooleanParameter("new", true);
        String oldValue = getParameter("old_value", null);

        // menu_id defaults to an empty string, which this blank check rejects, as it does for a
        // missing or negative id.
        if (id < 0 || Utils.isBlankString(menu_id)) {
            throw new BGIllegalArgumentException();
        }

        MenuRestrictManager msm = new MenuRestrictManager(con);
        if (!isNew) {
            msm.deleteUserMenuRestriction(id, oldValue);
        }
        msm.addUserMenuRestriction(id, menu_id, hide);
    }
}
