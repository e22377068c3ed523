/*
 * Builds the authentication error response from request attributes set earlier ("error",
 * "userName" and an optional "lockTime"), marks the root status as error and renders it with
 * error.xsl.
 */
package seltevo.billing.server.admin.action.pub;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionAuthError extends ActionBase
{
	@Override
	public void doAction() throws SQLException, BGException 
	{
		Date lockTime = (Date)request.getAttribute("lockTime");
	    Element errorElement = createElement(rootNode, "error");	    
	    rootNode.setAttribute("status", "error");
		errorElement.setAttribute("id", (String)request.getAttribute("error"));
	    if(lockTime != null)
	    {
	    	SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");
	    	errorElement.setAttribute("lockTime", sdf.format(lockTime));
	    	// lockSeconds is the remaining lock time in whole seconds: a lock ending 90.5 s from
	    	// now gives 90, and it goes negative once the lock has passed.
	    	errorElement.setAttribute("lockSeconds", String.valueOf((lockTime.getTime() - (new Date()).getTime())/1000L));
	    }
		errorElement.setAttribute("userName", (String)request.getAttribute("userName"));
		rootNode.setAttribute("xslt", "error.xsl");
	}
}
