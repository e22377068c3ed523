/*
 * Returns one plugin's enabled flag and its stored config text for editing. With the default id
 * "new", nothing is added to the response.
 */
package seltevo.billing.server.admin.plugincfg.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionGetPluginInfoConfig extends ActionBase
{
	public void doAction() throws SQLException, BGException
	{
		String id = getParameter( "id", "new" );
		
		if( !id.equals( "new" ) )
		{
			String query = 
				"SELECT " +
					"t1.enabled " +
				"FROM " +
					"installed_modules as t1 "+
				"WHERE " +
					"t1.id = ? AND " +
					"t1.type='plugin'";
				
			PreparedStatement ps = con.prepareStatement( query );
			ps.setString( 1, id );
			ResultSet rs = ps.executeQuery();
			// The "module" element appears only when the id matches an installed module of type
			// plugin.
			if( rs.next() )
			{
				Element module = createElement( rootNode, "module" );
				module.setAttribute( "enabled", rs.getString( 1 ) );
			}
			rs.close();
			ps.close();
			
			// The "config" element is created even when no plugin_config row matches pid, in which
			// case it stays empty.
			Element config = createElement( rootNode, "config" );
			query = "SELECT config FROM plugin_config WHERE pid=? ";
			ps = con.prepareStatement( query );
			ps.setString( 1, id );
			
			rs = ps.executeQuery();
			if( rs.next() )
			{
				stringToLines( config, rs.getString( 1 ) );
			}
			rs.close();
			ps.close();
		}
	}
}
