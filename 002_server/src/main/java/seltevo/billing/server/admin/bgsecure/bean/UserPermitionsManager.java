package seltevo.billing.server.admin.bgsecure.bean;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.module.common.bean.BGSAction;

/**
 * Reads and rewrites the action rows of one user in bgs_user_action. Uses the caller's connection
 * and never closes it.
 */
public class UserPermitionsManager
{		
	private Connection con;

	public UserPermitionsManager(Connection con)
	{
		this.con = con;
	}

	/**
	 * Any SQL failure is printed and swallowed, so an empty list can mean "no rows" or "query
	 * failed".
	 */
	public List<BGSAction> getUserActions(int userId)
	{
		List<BGSAction> result = new ArrayList<BGSAction>();
		try
		{
			// prepare query
			String query = 			"SELECT * FROM bgs_user_action " +
									"WHERE uid=?";

			// execute query
			PreparedStatement ps = con.prepareStatement( query );
			ps.setInt( 1, userId );
			// read results
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				BGSAction action = new BGSAction();
				loadFromRS( rs, action );
				result.add( action );
			}
			rs.close();
			ps.close();		
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return result;
	}

	/**
	 * Replaces the user's whole action set: every existing row for the user is deleted, then each
	 * entry of values is inserted. A failure is thrown, so the caller's transaction rolls the
	 * delete back.
	 */
	public void updateUserActions(int userId, List<BGSAction> values) throws BGException
	{
		try
		{
			// prepare query
			String query = 			"DELETE FROM bgs_user_action " +
									"WHERE uid=?";

			// execute the query
			PreparedStatement ps = con.prepareStatement( query );
			ps.setInt( 1, userId );
			ps.executeUpdate();
			ps.close();

			// prepare query
			query = 			"INSERT INTO bgs_user_action ( uid, mid, aid ) " +
								"VALUES (?, ?, ? )";

			// execute the query
			ps = con.prepareStatement( query );
			// The user id is bound once and kept for every row, since only the mid and aid
			// parameters change in the loop.
			ps.setInt( 1, userId );
			for (BGSAction action : values)
			{
				ps.setString( 2, action.mid );
				ps.setInt( 3, action.actionID );
				ps.executeUpdate();
			}
			ps.close();				
		}
		catch (SQLException ex)
		{
			throw new BGException( ex );
		}
	}
	
	private void loadFromRS(ResultSet rs, BGSAction action) throws SQLException
	{
		action.mid = rs.getString( "mid" );
		action.actionID = rs.getInt( "aid" );
	}
}
