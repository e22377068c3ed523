/*
 * Lists the 30 newest news entries as "item" elements under a "news" element, each with the row id
 * and a display title built in SQL.
 */
package seltevo.billing.server.admin.news.action;

import seltevo.billing.server.ActionBase;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

@Deprecated
public class ActionListNews extends ActionBase
{
	public void doAction() throws SQLException, BGException
	{
		Element news = createElement( rootNode, "news" );
		PreparedStatement ps;
		// The second column comes back as "[ dd.mm.yyyy ] title". Ordering by dt descending before
		// the LIMIT keeps the newest 30 entries.
		ps = con.prepareStatement( "SELECT id, concat( '[ ', date_format( dt, '%d.%m.%Y' ), ' ] ', title ) FROM news ORDER BY dt desc LIMIT 30" );
		
		ResultSet rs = ps.executeQuery();
		while( rs.next() )
		{
			Element element = createElement( news, "item" );
			element.setAttribute( "id", rs.getString( 1 ) );
			element.setAttribute( "title", rs.getString( 2 ) );
		}
		rs.close();
		ps.close();
		
		
	}
}
