/*
 * Answers with the CRM problem categories as XML list items, built by the base class from one
 * query over register_category sorted by title.
 */
package ru.seltevo.bgbilling.plugins.crm.server.action;

import java.sql.SQLException;

import seltevo.billing.server.ActionBase;

/**
 * The CRM's problem categories: {@code <list><item id title/></list>}.
 */
public class ActionRegisterCategoryList extends ActionBase {
    @Override
    public void doAction() throws SQLException {
        addListItems(createElement(rootNode, "list"), "SELECT id, title FROM register_category ORDER BY title");
    }
}
