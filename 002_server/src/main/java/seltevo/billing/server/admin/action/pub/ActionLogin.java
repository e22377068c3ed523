/*
 * Renders the login page by pointing the response root at login.xsl, adding no data of its own.
 */
package seltevo.billing.server.admin.action.pub;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;

public class ActionLogin extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException
	{
		rootNode.setAttribute("xslt", "login.xsl");
	}
}
