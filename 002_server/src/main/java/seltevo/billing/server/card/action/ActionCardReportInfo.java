package seltevo.billing.server.card.action;

import java.sql.SQLException;

import seltevo.billing.server.ActionBase;

/**
 * What the card report asks of card module mid: its dealers, {@code <dealers><item id title/></dealers>}.
 */
public class ActionCardReportInfo extends ActionBase {
    @Override
    public void doAction() throws SQLException {
        // Each module has its own dealer table, card_dealer_ followed by mid.
        addListItems(createElement(rootNode, "dealers"), "SELECT id, title FROM card_dealer_" + mid + " ORDER BY title");
    }
}
