/*
 * Fills the filter lists for the log viewer with three groups. "users" lists every user; "modules"
 * lists fixed kernel areas plus the rows of the module table; "actions" lists every module action.
 * The users and modules lists each begin with an "any" entry.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionLogViewer extends ActionBase {

    public void doAction() throws SQLException, BGException {
        Element users = createElement(rootNode, "users");
        // "-2" is the value sent back when the "any user" entry is chosen.
        addListItem(users, "-2", "Любой");
        // The display label "login [ name ]" is built in SQL with concat.
        String query = "SELECT id, concat( login, ' [ ', name, ' ]' ) FROM user ORDER BY login";
        PreparedStatement ps = con.prepareStatement(query);
        try {
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                addListItem(users, rs.getString(1), rs.getString(2));
            }
            rs.close();
            ps.close();

            Element modules = createElement(rootNode, "modules");
            // Here "-" is the "any" value, and the four kernel areas are listed before the modules
            // read from the database.
            addListItem(modules, "-", "Любой");
            addListItem(modules, "admin", "admin");
            addListItem(modules, "tariff", "tariff");
            addListItem(modules, "service", "service");
            addListItem(modules, "contract", "contract");
            // DISTINCT removes repeated name/title pairs.
            query = "SELECT DISTINCT name, title FROM module ORDER BY title";
            ps = con.prepareStatement(query);
            rs = ps.executeQuery();
            while (rs.next()) {
                addListItem(modules, rs.getString(1), rs.getString(2));
            }
            rs.close();
            ps.close();

            query = "SELECT id, description, module, action FROM user_module_action ORDER BY description";
            ps = con.prepareStatement(query);
            rs = ps.executeQuery();
            Element actions = createElement(rootNode, "actions");
            while (rs.next()) {
                Element item = createElement(actions, "item");
                item.setAttribute("id", rs.getString(1));
                // The title joins module and action with " + "; the parts are also kept separately
                // in "mod" and "act".
                item.setAttribute("title", rs.getString(3) + " + " + rs.getString(4));
                item.setAttribute("mod", rs.getString(3));
                item.setAttribute("des", rs.getString(2));
                item.setAttribute("act", rs.getString(4));
            }
            rs.close();
        } finally {
            ps.close();
        }
    }
}
