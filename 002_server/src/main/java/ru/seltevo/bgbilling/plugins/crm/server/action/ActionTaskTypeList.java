package ru.seltevo.bgbilling.plugins.crm.server.action;

import java.sql.SQLException;

import seltevo.billing.server.ActionBase;

/**
 * The CRM's task types: {@code <list><item id title/></list>}.
 */
public class ActionTaskTypeList extends ActionBase {
    @Override
    public void doAction() throws SQLException {
        // Rows come sorted by title only, so task types with the same title have no fixed order
        // between them.
        addListItems(createElement(rootNode, "list"), "SELECT id, title FROM register_task_type ORDER BY title");
    }
}
