/*
 * Fills the editor form for one address directory record: its id, title, combo box values and
 * extra parameters for the given addressType. The mode parameter picks the table through getTable.
 * An unknown mode is refused before any output is built.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.bean.AddressItem;
import seltevo.billing.server.admin.bean.AddressManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;

public class ActionAreaEditor
	extends ActionDirectoryBase
{
	public void doAction() throws SQLException, BGException
	{
		int areaId = getIntParameter("id", -1);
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
		// A missing id or id 0 leaves empty data and param elements, as for a new record.
		if (areaId > 0)
		{
			// Read from the table the mode picked, as the extra values are.
			AddressItem addressArea = addressManager.getAddressItem(areaId, tableId);
			param.setAttribute("id", String.valueOf(addressArea.getId()));
			param.setAttribute("title", addressArea.getTitle());
			getComboBoxValue(addressType, tableId, areaId, data);

			//=============fill extra params======================
			getTableValueI(addressType, tableId, areaId, rootNode);
		}
	}
}
