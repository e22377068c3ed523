/*
 * Builds the device tree of the module's device table in two passes. The first makes an element
 * per device and notes its parent id; the second appends each element under its parent's element,
 * or under the root.
 */
package seltevo.billing.server.inet.action;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Element;

import seltevo.billing.server.ActionBase;

/**
 * The device tree of inet module mid: {@code <devices><device id title>} with the devices below each one
 * nested in it (parentId 0 is the top).
 */
public class ActionDeviceList extends ActionBase {
    @Override
    public void doAction() throws SQLException {
        Map<Integer, Element> devices = new HashMap<Integer, Element>();
        devices.put(0, createElement(rootNode, "devices"));
        // Keeps rows in title order, so siblings end up sorted; the separate second pass lets a
        // child come before its parent.
        Map<Element, Integer> parents = new LinkedHashMap<Element, Integer>();
        try (PreparedStatement ps = con.prepareStatement("SELECT id, parentId, title FROM inet_device_" + mid + " ORDER BY title");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                Element device = rootNode.getOwnerDocument().createElement("device");
                device.setAttribute("id", rs.getString(1));
                device.setAttribute("title", rs.getString(3));
                devices.put(rs.getInt(1), device);
                parents.put(device, rs.getInt(2));
            }
        }
        for (Map.Entry<Element, Integer> e : parents.entrySet()) {
            // A parent id with no matching row puts the device at the top rather than dropping it.
            Element parent = devices.get(e.getValue());
            (parent != null ? parent : devices.get(0)).appendChild(e.getKey());
        }
    }
}
