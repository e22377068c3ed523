/*
 * Answers the client with all tariff groups from tariff_group; no parameter is bound, so neither
 * the module nor the user narrows the list.
 */
package seltevo.billing.server.tariff.action;

import java.sql.SQLException;

import seltevo.billing.server.ActionBase;

/**
 * The tariff groups: {@code <list><item id title/></list>}.
 */
public class ActionListTariffGroups extends ActionBase {
    @Override
    public void doAction() throws SQLException {
        addListItems(createElement(rootNode, "list"), "SELECT id, title FROM tariff_group ORDER BY title");
    }
}
