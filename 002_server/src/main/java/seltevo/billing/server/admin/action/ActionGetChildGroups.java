/*
 * For a group id above zero, lists every user group as a candidate child of that group and marks
 * the ones that are already its direct children. The action first reads the direct children from
 * user_group_entry. It then gathers the group and all of its ancestors through getParents. It then
 * walks the full user_group table and writes an item for each group outside that ancestor set,
 * adding selected="1" to the existing children.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashSet;
import java.util.Set;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionGetChildGroups extends ActionBase
{
    @Override
    public void doAction()
        throws SQLException, BGException
    {
        int gid = getIntParameter("gid", -1);
        // A missing parameter falls back to -1, so a missing, zero or negative gid writes nothing,
        // not even the groups element.
        if (gid > 0) {
            PreparedStatement ps = con.prepareStatement("SELECT gr_code FROM user_group_entry WHERE parent_gr_code=?");
            ps.setInt(1, gid);
            Set<Integer> childs = new HashSet<Integer>();
            ResultSet rs = ps.executeQuery();
            while (rs.next())
                childs.add(new Integer(rs.getInt(1)));
            rs.close();
            ps.close();

            Set<Integer> inadmChilds = new HashSet<Integer>();
            inadmChilds.add(new Integer(gid));
            // The set starts with gid itself, so the group and its whole ancestor chain are left
            // out of the list below; for gid 5 with parent 3 and grandparent 1 the excluded set is
            // {5, 3, 1}.
            inadmChilds = getParents(inadmChilds, gid);

            Element groups = createElement(rootNode, "groups");
            ps = con.prepareStatement("SELECT gr_code, gr_name FROM user_group");
            rs = ps.executeQuery();
            while (rs.next()) {
                int code = rs.getInt(1);
                Integer icode = new Integer(code);
                String title = rs.getString(2);
                if (!inadmChilds.contains(icode)) {
                    Element item = createElement(groups, "item");
                    item.setAttribute("id", String.valueOf(code));
                    item.setAttribute("title", title);
                    // Direct children are marked only if they also survived the ancestor filter; a
                    // child that is somehow also an ancestor is not written at all.
                    if (childs.contains(icode))
                        item.setAttribute("selected", "1");
                }
            }
            rs.close();
            ps.close();
        }
    }

    /**
     * Walks up the tree one step per call, taking the first parent row (LIMIT 1) for gid and
     * recursing on it, and returns the same set with every ancestor added. The walk stops at a
     * parent code of zero or below, or at a code already in the set, so a loop in the parent links
     * ends instead of recursing forever.
     */
    protected Set<Integer> getParents(Set<Integer> parents, int gid)
        throws SQLException
    {
        String query = "SELECT parent_gr_code FROM user_group_entry WHERE gr_code=? LIMIT 1";
        PreparedStatement ps = con.prepareStatement(query);
        ps.setInt(1, gid);
        ResultSet rs = ps.executeQuery();
        while (rs.next()) {
            int parentCode = rs.getInt(1);
            if (parentCode > 0) {
                Integer pcode = new Integer(parentCode);
                if (!parents.contains(pcode)) {
                    parents.add(pcode);
                    parents = getParents(parents, parentCode);
                }
            }
        }
        rs.close();
        ps.close();
        return parents;
    }

}
