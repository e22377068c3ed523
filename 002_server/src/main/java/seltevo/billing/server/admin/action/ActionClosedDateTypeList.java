/*
 * Lists closed date types: id 1 is always added first. Types from closed.date.types follow, given
 * as id:title tokens split on commas or semicolons.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.SQLException;
import java.util.StringTokenizer;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.Utils;

public class ActionClosedDateTypeList
	extends ActionBase
{
	public void doAction() throws SQLException, BGException
	{
		Element list = createElement(rootNode, "list");

		addListItem(list, 1, "Основной");

		StringTokenizer st = new StringTokenizer(setup.get("closed.date.types", ""), ",;");
		while (st.hasMoreTokens())
		{
			String token = st.nextToken();

			// id:title
			String[] pair = token.split(":");
			if (pair.length != 2)
			{
				log.error("Incorrect closed date type token: " + token);
				continue;
			}

			int id = Utils.parseInt(pair[0]);
			// For example "3:Archive" adds id 3. Both "1:X" and a token without exactly one colon
			// are logged and skipped, so nothing replaces the built-in id 1.
			if (id <= 1)
			{
				log.error("Closed date type id must be more when 1, skip: " + pair[0]);
				continue;
			}

			addListItem(list, id, pair[1]);
		}
	}
}
