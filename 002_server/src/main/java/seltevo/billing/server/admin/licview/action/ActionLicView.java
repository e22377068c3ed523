/*
 * Builds a "table" element under the response root with one "module" child per name from the
 * shared Temp instance. Each child carries that name's current and maximum client counts and its
 * availability date as attributes.
 */
package seltevo.billing.server.admin.licview.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.ActionBase;
import seltevo.billing.server.ActionConType;
import seltevo.billing.server.admin.licview.Temp;

import java.sql.SQLException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Element;

@ActionConType(2)
public class ActionLicView extends ActionBase
{
	public void doAction() throws DOMException, SQLException
	{
		Element table = createElement( rootNode, "table" );
	    
		Temp temp = Temp.getTemp();
		for( String name : temp.getMName() )
		{
			Element modl = createElement( table, "module" );
			// All four attributes are looked up with the loop's name, so each "module" element
			// describes a single entry.
			modl.setAttribute( "curclient", String.valueOf( temp.getMCurrContract( name ) ) );
			modl.setAttribute( "maxclient",  String.valueOf( temp.getMMaxContract( name ) ) );
			modl.setAttribute( "dateavail", TimeUtils.formatDate( temp.getMDateAvail( name ) ) );
			modl.setAttribute( "name", name );
		}
	}
}
