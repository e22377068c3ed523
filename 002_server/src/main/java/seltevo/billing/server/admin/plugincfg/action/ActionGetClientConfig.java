/*
 * Gathers client-side settings from the stored configs of all installed plugins. Each config is
 * read line by line as key=value, and only keys starting with "client." are emitted as "item"
 * elements, with the plugin's module name in the "id" attribute.
 */
package seltevo.billing.server.admin.plugincfg.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionGetClientConfig extends ActionBase
{
	private static final String CLIENT_CONFIG_ITEM_PREFIX = "client.";
	
	public void doAction() throws SQLException, BGException
	{
		Element config = createElement( rootNode, "config" );
		
		String query = "SELECT im.name, pc.config FROM plugin_config as pc, installed_modules as im WHERE pc.pid=im.id AND im.type='plugin'";
		
		PreparedStatement ps = con.prepareStatement( query );
		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
			StringTokenizer st = new StringTokenizer( rs.getString( 2 ), "\n" );
			while( st.hasMoreTokens() )
			{
				String token = st.nextToken().trim();
				// Lines are trimmed first, so blank lines and indented lines beginning with "#"
				// are both skipped.
				if( !token.isEmpty() && !token.startsWith( "#" ) )
				{
					// The split is at the first "=", so a value may contain "=": "client.a=b=c"
					// gives key "client.a" and value "b=c". Lines with no "=" are ignored.
					int ipos = token.indexOf( "=" );
					if( ipos == -1 )
						continue;
					
					String key = token.substring(0, ipos );
					
					if( !key.startsWith( CLIENT_CONFIG_ITEM_PREFIX ) )
						continue;
					
					String value = token.substring( ipos + 1 );
					
					Element item = createElement( config, "item" );
					item.setAttribute( "id", rs.getString( 1 ) );
					item.setAttribute( "key", key );
					item.setAttribute( "value", value );
				}
			}
		}
		rs.close();
		ps.close();
	}
}
