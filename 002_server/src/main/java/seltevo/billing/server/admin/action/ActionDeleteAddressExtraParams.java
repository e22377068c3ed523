/*
 * Removes one extra parameter, named by key, from one address record and then returns the record's
 * remaining extra values. Houses use address_house and need no mode. Other address types must give
 * a mode that getTable maps to a table.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.bean.AddressManager;

import java.sql.SQLException;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGIllegalArgumentException;
import ru.seltevo.bgbilling.common.BGMessageException;

public class ActionDeleteAddressExtraParams
	extends ActionDirectoryBase
{
	public void doAction() throws SQLException, BGException
	{
		String key = getParameter("key", null);
		int mode = getIntParameter("mode", -1);
		String recordId = getParameter("recordId", null);
		String tableId;
		String addressType = getParameter("addressType", null);
		AddressManager addressManager = new AddressManager(con, setup);
		if (!"house".equals(addressType))
		{
			if (key == null || mode == -1 || recordId == null)
			{
				throw new BGIllegalArgumentException();
			}
			tableId = getTable(mode);
			if (tableId == null)
			{
				throw new BGMessageException("Table not found, mode=" + mode);
			}
		}
		else
		{
			if (key == null || recordId == null)
			{
				throw new BGIllegalArgumentException();
			}
			tableId = "address_house";
		}
		addressManager.deleteExtraAddressParams(tableId, recordId, key);

		// recordId goes to the delete as a string but is parsed to an int here. A non-numeric
		// value therefore fails with NumberFormatException at this step.
		getTableValueI(addressType, tableId, Integer.valueOf(recordId), rootNode);
	}
}
