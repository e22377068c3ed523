/*
 * Finds a postal index for a house and writes it as the value of an "index" element, always ending
 * with some value on that element. A missing street gives an empty value. Otherwise the street's
 * own index is used if it is not empty. Failing that, the single plugin registered for
 * GetIndexPoint is asked, with a house number and fraction taken from the request. More than one
 * such plugin is treated as an error.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;

import java.sql.SQLException;
import java.util.Collection;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;
import ru.seltevo.bgbilling.kernel.plugin.server.BGPluginManagerServer;
import ru.seltevo.bgbilling.kernel.plugin.server.inpoint.GetIndexPoint;
import ru.seltevo.common.Utils;
import ru.seltevo.oss.kernel.directories.address.server.bean.StreetDao;

public class ActionGetHouseIndex extends ActionBase {
	
	public void doAction() throws SQLException, BGException {
		Element indexElement = createElement(rootNode, "index");
		int streetId = getIntParameter("street_id", -1);
		// Only the default -1 is treated as missing; any other value, including zero, goes on to
		// the lookup.
		if (streetId==-1){
			indexElement.setAttribute("value", "");
			return;
		}
		
		String index = new StreetDao(con).getPostIndex(streetId);
		if (!Utils.isEmptyString(index)){
			indexElement.setAttribute("value", index);
			return;
		}
		
		Collection<GetIndexPoint> points = BGPluginManagerServer.getManager().getInvokeables(GetIndexPoint.class, true);
		
		// The empty value is set before throwing, so the element already carries a value when the
		// error is raised.
		if (points.size()>1){
			indexElement.setAttribute("value", "");
			throw new BGMessageException("Более одного плагина подключено к интерфейсу выдачи индекса дома");
		}
		GetIndexPoint finder = null;
		if (points.size()==1)
			finder = points.iterator().next();

		if (finder!=null){
			int houseNumber = -1;
			String houseFrac = null;
			String houseAndFrac = getParameter("houseAndFrac", null);
			if (houseAndFrac!=null){
				// Leading digits form the house number and the rest, from the first non-digit on,
				// becomes the fraction: "12A/3" gives 12 and "A/3", "15" gives 15 with a null
				// fraction, and "abc" gives 0 (parseInt's fallback for an empty string) with
				// fraction "abc".
				StringBuilder digits = new StringBuilder();
				for (int i=0;i<houseAndFrac.length();i++){
					char ch = houseAndFrac.charAt(i);
					if (!Character.isDigit(ch)){
						houseFrac = houseAndFrac.substring(i);
						break;
					}
					digits.append(ch);
				}
				houseNumber = Utils.parseInt(digits.toString(), 0);
			}
			// Explicit house and frac parameters override the values parsed from houseAndFrac;
			// with neither present, the house is -1 and the fraction is null.
			int house = getIntParameter("house", houseNumber);
			String frac = getParameter("frac", houseFrac);
					
			index = finder.getIndex(con, log, streetId, house, frac);
			if (!Utils.isEmptyString(index)){
				indexElement.setAttribute("value", index);
				return;
			}
		}
		
		// Reached when there is no plugin or the plugin returned an empty index.
		indexElement.setAttribute("value", "");
	}
	
}
