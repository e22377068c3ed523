/*
 * Answers the client with all tariff plans from tariff_plan; no parameter is bound, so the list is
 * the same whichever module is asked.
 */
package seltevo.billing.server.tariff.action;

import java.sql.SQLException;

import seltevo.billing.server.ActionBase;

/**
 * The tariff plans: {@code <tariffPlans><item id title/></tariffPlans>}.
 */
public class ActionListTariffPlans extends ActionBase {
    @Override
    public void doAction() throws SQLException {
        addListItems(createElement(rootNode, "tariffPlans"), "SELECT id, title FROM tariff_plan ORDER BY title");
    }
}
