/*
 * Replaces the list of actions that group gid may use. It deletes every user_group_access row for
 * gid, then inserts a (gid, action) row for each comma-separated token in actions. A
 * ModulesChangedEvent is queued for after commit.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.StringTokenizer;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.server.event.ModulesChangedEvent;

public class ActionUpdateGroupActions extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		int gid = getIntParameter( "gid", -1 );
		String actions = getParameter( "actions", null );

		if( gid > 0 && actions != null )
		{
			String query = "DELETE FROM user_group_access WHERE gr_code=?";
			PreparedStatement ps = con.prepareStatement( query );
			ps.setInt( 1, gid );
			ps.executeUpdate();
			ps.close();

			// There is no column list, so the values rely on the table's column order: group code
			// first, then action id.
			query = "INSERT INTO user_group_access VALUES( ?, ? )";
			ps = con.prepareStatement( query );
			ps.setInt( 1, gid );

			StringTokenizer st = new StringTokenizer( actions, "," );
			while( st.hasMoreTokens() )
			{
				String actionId = st.nextToken().trim();

				// Tokens are trimmed and stored as text, not parsed as numbers.
				ps.setString( 2, actionId );
				ps.executeUpdate();
			}
			ps.close();
		}
		// The event is queued even when gid or actions was missing and nothing was written.
		context.publishAfterCommit(new ModulesChangedEvent(context.getUserId()));
	}
}
