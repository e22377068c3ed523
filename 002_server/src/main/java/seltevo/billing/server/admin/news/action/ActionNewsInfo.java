/*
 * Supplies the data for a news edit form: every contract group as a "group" list item, plus the
 * stored entry when "nid" is positive. The entry's group, date and title become attributes of a
 * "news" element, and its text is split into "row" children holding one line each.
 */
package seltevo.billing.server.admin.news.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.contract.bean.ContractGroup;
import seltevo.billing.server.contract.bean.ContractGroupManager;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.XMLUtils;

@Deprecated
public class ActionNewsInfo extends ActionBase
{
    public void doAction() throws SQLException, BGException
	{
		int nid = getIntParameter( "nid", -1 );

		Element groups = createElement( rootNode, "groups" );
		
		List<ContractGroup> list = new ContractGroupManager(con).getGroupList();
		
        for (ContractGroup contractGroup : list)
        {
            addListItem(groups, "group", String.valueOf( contractGroup.getId() ), contractGroup.getTitle());
        }

		// A nid of zero or below, including the default of -1 when the parameter is absent, sends
		// only the group list.
		if( nid > 0 )
		{
			Element news = createElement( rootNode, "news" );
			PreparedStatement ps;
			ps = con.prepareStatement( "SELECT * FROM news WHERE id=?" );
			ps.setInt( 1, nid );
			ResultSet rs = ps.executeQuery();
			while( rs.next() )
			{
				news.setAttribute( "group", String.valueOf(  rs.getLong( "gr" ) ) );
				news.setAttribute( "date", TimeUtils.formatDate( rs.getDate( "dt" ) ) );
				news.setAttribute( "title", rs.getString( "title" ) );
				// "\r\n" is a set of delimiters here, so either character splits the text and
				// empty tokens are dropped. For example, "a\r\n\r\nb" yields only the rows "a" and
				// "b".
				StringTokenizer st = new StringTokenizer( rs.getString( "txt" ), "\r\n" );
				while( st.hasMoreTokens() )
				{
					Element row = createElement( news, "row" );
					XMLUtils.createTextNode( row, st.nextToken() );
				}
			}
			rs.close();
			ps.close();
		}
	}
}
