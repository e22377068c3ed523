package seltevo.billing.server.call.action;

import java.sql.SQLException;

import seltevo.billing.server.ActionBase;

/**
 * The NASes of module mid: {@code <nas_list><item id title/></nas_list>}.
 */
public class ActionNASList extends ActionBase {
    @Override
    public void doAction() throws SQLException {
        // The identifier is sent as each item's title; nas_ plus mid is the module's table.
        addListItems(createElement(rootNode, "nas_list"), "SELECT id, identifier FROM nas_" + mid + " ORDER BY identifier");
    }
}
