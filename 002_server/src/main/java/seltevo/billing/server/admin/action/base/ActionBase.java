package seltevo.billing.server.admin.action.base;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import seltevo.billing.server.admin.bean.AddressStruct;
import seltevo.billing.server.admin.bean.AddressUtils;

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
        // The modules element is added even when user_module_action has no rows.
        Element modules = createElement(rootNode, "modules");
        Element module = null;
        String query = "SELECT id, description, module, action FROM user_module_action ORDER BY module, description";
        try (PreparedStatement ps = con.prepareStatement(query); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // Rows come sorted by module, so a new module element starts only when the name
                // changes. Without the ORDER BY, one module could be split over several elements.
                if (module == null || !module.getAttribute("name").equals(rs.getString(3))) {
                    module = createElement(modules, "module");
                    module.setAttribute("name", rs.getString(3));
                }
                Element action = createElement(module, "action");
                action.setAttribute("id", rs.getString(1));
                action.setAttribute("title", rs.getString(2));
                action.setAttribute("action", rs.getString(4));
                // Ids are compared as text, so the list must hold them as the driver returns them,
                // e.g. "5" and not "05".
                if (selectedMaIds.contains(rs.getString(1))) {
                    action.setAttribute("selected", "1");
                }
            }
        }
    }

    // ---- address directory ----

    /** the contract of the request (parameter cid, 0 when absent) */
    protected int cid;

    @Override
    protected void init() {
        super.init();
        cid = getIntParameter("cid", 0);
    }

    /**
     * The lists of the directory's cities, areas, quarters and streets: city/item(id, title),
     * area|quarter|street/item(id, title, cityid), each by title.
     */
    protected void buildAddressesLists() throws SQLException {
        // Ids of 0 or less are left out. The city query selects a constant 0 so all four queries
        // return three columns.
        addressList("city", "SELECT id, title, 0 FROM address_city WHERE id>0 ORDER BY title");
        addressList("area", "SELECT id, title, cityid FROM address_area WHERE id>0 ORDER BY title");
        addressList("quarter", "SELECT id, title, cityid FROM address_quarter WHERE id>0 ORDER BY title");
        addressList("street", "SELECT id, title, cityid FROM address_street WHERE id>0 ORDER BY title");
    }

    private void addressList(String name, String query) throws SQLException {
        Element list = createElement(rootNode, name);
        try (PreparedStatement ps = con.prepareStatement(query); ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Element item = addListItem(list, rs.getInt(1), rs.getString(2));
                // Cities get no cityid attribute, so their constant third column is never read.
                if (!"city".equals(name)) {
                    item.setAttribute("cityid", rs.getString(3));
                }
            }
        }
    }

    /**
     * The address made of the parts in the format of the parameter: {@code format_address(key, address)}. A
     * null formatKey is the parameter's own: "cp.&lt;pid&gt;" of a contract parameter (as AddressManager
     * saves it), "op.&lt;pid&gt;" of an object parameter.
     */
    protected void getFormatAddressTable(AddressStruct addressStruct, int pid, String formatKey, boolean isObject) {
        // A non-null formatKey is used as it is. Otherwise pid 7 gives "cp.7", or "op.7" for an
        // object parameter.
        String key = formatKey != null ? formatKey : (isObject ? "op." : "cp.") + pid;
        Element element = createElement(rootNode, "format_address");
        element.setAttribute("key", key);
        element.setAttribute("address", AddressUtils.getAddress(setup, addressStruct, key));
    }
}
