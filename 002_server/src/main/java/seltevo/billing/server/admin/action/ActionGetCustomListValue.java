/*
 * For a parameter id of zero or more, lists the entries of contract_parameter_type_7 that belong
 * to that parameter and have val below 1. Each entry becomes a row carrying its contract id, the
 * contract title and the custom value.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionGetCustomListValue extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        int pid = getIntParameter("pid", -1);
        // Unlike the group actions, zero is accepted; only a missing parameter (default -1) or a
        // negative one skips the output.
        if (pid > -1) {
            Element table = createElement(rootNode, "table");
            Element data = createElement(table, "data");

            String sql =
                "SELECT cid, custom_value, pid, c.title FROM contract_parameter_type_7 LEFT JOIN contract AS c ON cid=c.id WHERE pid=? AND val<1";
            PreparedStatement ps = con.prepareStatement(sql);
            ps.setInt(1, pid);
            ResultSet rs = ps.executeQuery();
            while (rs.next()) {
                Element row = createElement(data, "row");
                // Column numbers follow the SELECT list: 1 is cid, 2 is custom_value and 4 is the
                // contract title; pid (column 3) is read but not written.
                row.setAttribute("contract_id", String.valueOf(rs.getInt(1)));
                row.setAttribute("contract_title", rs.getString(4));
                row.setAttribute("custom_value", rs.getString(2));
            }
            rs.close();
            ps.close();
        }
    }

}
