/*
 * Lists every installed module of type plugin as a table row, with attributes f0 to f4 holding the
 * id, title, version, an on/off label and the name.
 */
package seltevo.billing.server.admin.plugincfg.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionGetPlugins extends ActionBase
{	
	public void doAction() throws SQLException, BGException
	{
		Element table = createElement( rootNode, "table" );
		Element data = createElement( table, "data" );
		
		String query= 
			"SELECT "+ 
				"t1.id, " +
				"t1.title, " +
				"t1.name, " +
				"t1.version, " +
				"t1.enabled " +
			"FROM " +
				"installed_modules as t1 " +
			"WHERE " +
				"type='plugin'";
		
		PreparedStatement ps = con.prepareStatement( query );
		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
			Element row = createElement( data, "row");
			// The attribute order differs from the SELECT order: f2 takes column 4 (version) and
			// f4 takes column 3 (name).
			row.setAttribute( "f0", rs.getString( 1 ) );
			row.setAttribute( "f1", rs.getString( 2 ) );
			row.setAttribute( "f2", rs.getString( 4 ) );
			// enabled is compared as text, so only "1" shows as on ("включен"); any other value,
			// such as "0", shows as off.
			row.setAttribute( "f3", rs.getString( 5 ).equals( "1" )? "включен" : "выключен" );
			row.setAttribute( "f4", rs.getString( 3 ) );
		}
		rs.close();
		ps.close();
	}
}
