/*
 * Returns a group's menu visibility restrictions as table rows, each with a menu item id and a
 * hide flag.
 */
package seltevo.billing.server.admin.bgsecure.action;

import seltevo.billing.server.admin.bgsecure.action.base.ActionBase;
import seltevo.billing.server.admin.bgsecure.bean.MenuRestrictManager;

import java.sql.SQLException;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Возвращает список пунктов меню, имеющих ограничение видимости для указанной группы
 */
public class ActionGroupMenuRestriction extends ActionBase {

    @Override
    public void doAction() throws SQLException, BGException {

        int id = getIntParameter("id", -1);

        // A negative or missing id returns an empty response rather than an error, unlike the
        // delete and update actions; id 0 is still queried.
        if (id < 0) {
            return;
        }

        MenuRestrictManager mrm = new MenuRestrictManager(con);
        Map<String, Boolean> restrictions = mrm.getMenuRestrictionsForGroup(id);

        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");
        for (Map.Entry<String, Boolean> entry : restrictions.entrySet()) {
            Element row = createElement(data, "row");
            row.setAttribute("menu_id", entry.getKey());
            // The Boolean is written as "1" for hidden and "0" otherwise; rows follow the map's
            // iteration order.
            row.setAttribute("hide", entry.getValue() ? "1" : "0");
        }
    }
}
