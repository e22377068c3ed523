/*
 * Writes every user group as one table row, ordered by group name.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionGetGroupList
    extends ActionBase
{
    public void doAction()
        throws SQLException, BGException
    {
        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");
        Statement st = con.createStatement();
        // The plain Statement takes no parameters; the ORDER BY on gr_name sets the row order the
        // client receives.
        ResultSet rs = st.executeQuery("SELECT gr_code, gr_name FROM user_group ORDER BY gr_name");
        while (rs.next())
        {
            Element element = createElement(data, "row");
            // Each row repeats the code and name under two sets of attribute names, f0/f1 and
            // id/title.
            element.setAttribute("f0", rs.getString(1));
            element.setAttribute("f1", rs.getString(2));
            element.setAttribute("id", rs.getString(1));
            element.setAttribute("title", rs.getString(2));
        }
        rs.close();
        st.close();
    }
}
