/*
 * For a group id above zero, reads the ids of the actions granted to that group from
 * user_group_access and hands the list to the inherited getModulesActions. Any output for the
 * response is left to that call.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;

public class ActionGetGroupActions extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        int gid = getIntParameter("gid", -1);
        // A missing gid (default -1), zero or a negative one does nothing.
        if (gid > 0) {

            String query = "SELECT ma_id FROM user_group_access WHERE gr_code=?";
            PreparedStatement ps = con.prepareStatement(query);
            ps.setInt(1, gid);

            List<String> groupActions = new ArrayList<String>();

            ResultSet rs = ps.executeQuery();
            // ma_id is read as text, so the list holds strings; it may be empty when the group has
            // no grants.
            while (rs.next())
                groupActions.add(rs.getString(1));
            rs.close();
            ps.close();

            getModulesActions(groupActions);
        }
    }
}
