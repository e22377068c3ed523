/*
 * Replaces all children of group gid with the comma-separated codes in childs. It first deletes
 * every user_group_entry row whose parent is gid, then inserts one row for each code. Nothing runs
 * unless gid > 0 and childs is present.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.StringTokenizer;

import ru.seltevo.bgbilling.common.BGException;

public class ActionUpdateChildGroups extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		int gid = getIntParameter( "gid", -1 );
		String childs = getParameter( "childs" );

		if( gid > 0 && childs != null )
		{
			String query = "DELETE FROM user_group_entry WHERE parent_gr_code=?";
			PreparedStatement ps = con.prepareStatement( query );
			ps.setInt( 1, gid );
			ps.executeUpdate();
			ps.close();

			query = "INSERT INTO user_group_entry SET gr_code=?, parent_gr_code=?";
			ps = con.prepareStatement( query );
			// The parent code is bound once and kept for every insert; only the child code changes
			// in the loop.
			ps.setInt( 2, gid );

			StringTokenizer st = new StringTokenizer( childs, "," );
			while( st.hasMoreTokens() )
			{
				String childCode = st.nextToken().trim();

				// A non-numeric token throws NumberFormatException after the delete and earlier
				// inserts have already run. An empty childs leaves the group with no children.
				ps.setInt( 1, Integer.parseInt( childCode) );
				ps.executeUpdate();
			}
			ps.close();
		}
	}
}
