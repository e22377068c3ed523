package seltevo.billing.server.service.action;

import java.sql.SQLException;

import seltevo.billing.server.ActionBase;

/**
 * The services of module mid: {@code <services><item id title/></services>}.
 */
public class ActionGetServiceList extends ActionBase {
    @Override
    public void doAction() throws SQLException {
        // mid binds the placeholder, so only this module's services are listed, ordered by title.
        addListItems(createElement(rootNode, "services"), "SELECT id, title FROM service WHERE mid=? ORDER BY title", mid);
    }
}
