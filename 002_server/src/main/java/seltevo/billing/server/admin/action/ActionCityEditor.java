/*
 * Fills the city editor form. Mode picks the table and an unknown mode is refused. An id of 0 or
 * less leaves empty data and param elements. An existing city adds its id, title, combo box values
 * and extra parameters.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.bean.AddressCity;
import seltevo.billing.server.admin.bean.AddressManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;

public class ActionCityEditor
	extends ActionDirectoryBase
{
	public void doAction() throws SQLException, BGException
	{
		int cityId = getIntParameter("id", -1);
		int mode = getIntParameter("mode", -1);
		String tableId = getTable(mode);
		String addressType = getParameter("addressType", null);
		if (tableId == null)
		{
			throw new BGMessageException("Not found table, mode=" + mode);
		}

		Element data = createElement(rootNode, "data");
		Element param = createElement(data, "param");
		AddressManager addressManager = new AddressManager(con, setup);
		if (cityId > 0)
		{
			// The city row comes from getCity whatever table the mode picked. tableId drives only
			// the combo and extra value lookups.
			AddressCity addressCity = addressManager.getCity(cityId);
			param.setAttribute("id", String.valueOf(addressCity.getId()));
			param.setAttribute("title", addressCity.getTitle());
			getComboBoxValue(addressType, tableId, cityId, data);

			//=============fill extra params======================
			getTableValueI(addressType, tableId, cityId, rootNode);
		}
	}
}
