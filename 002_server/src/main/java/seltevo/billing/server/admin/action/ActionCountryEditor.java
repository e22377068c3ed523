/*
 * Fills the country editor form. Mode picks the directory table via getTable, and an unknown mode
 * is refused. An id of 0 or less leaves empty data and param elements. An existing country adds
 * its id, title, combo box values and extra parameters.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.bean.AddressCountry;
import seltevo.billing.server.admin.bean.AddressManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;

public class ActionCountryEditor
	extends ActionDirectoryBase
{

	public void doAction() throws SQLException, BGException
	{
		int countryId = getIntParameter("id", -1);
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
		if (countryId > 0)
		{
			// The country row itself comes from getCountry whatever table the mode picked. tableId
			// is used only by the combo and extra value lookups.
			AddressCountry addressCountry = addressManager.getCountry(countryId);
			param.setAttribute("id", String.valueOf(addressCountry.getId()));
			param.setAttribute("title", addressCountry.getTitle());
			getComboBoxValue(addressType, tableId, countryId, data);

			//=============fill extra params======================
			getTableValueI(addressType, tableId, countryId, rootNode);
		}
	}
}
