package seltevo.billing.server.admin.action.base;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

/**
 * Base of the administration actions.
 */
public abstract class ActionBase extends seltevo.billing.server.ActionBase {
    /** the text of the reply's {@code msg} attribute */
    protected void setMsg(String msg) {
        rootNode.setAttribute("msg", msg);
    }

    /**
     * The actions of user_module_action by module, {@code modules/module(name)/action(id, title, action)},
     * those whose id is in the list marked {@code selected="1"}.
     */
    protected void getModulesActions(List<String> selectedMaIds) throws SQLException {
        Element modules = createElement(rootNode, "modules");
        Element module = null;
        String query = "SELECT id, description, module, action FROM user_module_action ORDER BY module, description";
        try (PreparedStatement ps = con.prepareStatement(query); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                if (module == null || !module.getAttribute("name").equals(rs.getString(3))) {
                    module = createElement(modules, "module");
                    module.setAttribute("name", rs.getString(3));
                }
                Element action = createElement(module, "action");
                action.setAttribute("id", rs.getString(1));
                action.setAttribute("title", rs.getString(2));
                action.setAttribute("action", rs.getString(4));
                if (selectedMaIds.contains(rs.getString(1))) {
                    action.setAttribute("selected", "1");
                }
            }
        }
    }
}
