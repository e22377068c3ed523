/*
 * Fills the editor for one address item. mode picks the table through getTable, and a missing
 * table throws. For a positive id, the item is loaded from that table and its id and title go into
 * data/param before the base helpers add combo box and table values for addressType. With no id or
 * a non-positive one, only empty data/param elements are sent.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.bean.AddressItem;
import seltevo.billing.server.admin.bean.AddressManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.common.BGMessageException;

public class ActionStreetEditor extends ActionDirectoryBase
{
    @Override
    public void doAction() throws SQLException, BGException
    {
        int streetId = getIntParameter("id", -1);
        int mode = getIntParameter("mode", -1);
        String addressType = getParameter("addressType",null);
        String tableId = getTable(mode);
        if( tableId == null )
        {
            throw new BGMessageException("Not found table, mode="+mode);
        }

        Element data = createElement(rootNode, "data");
        Element param = createElement(data, "param");

        AddressManager addressManager = new AddressManager(con, setup);

        if (streetId > 0)
        {
            AddressItem addressStreet = addressManager.getAddressItem(streetId, tableId);
            param.setAttribute("id", String.valueOf(addressStreet.getId()));
            param.setAttribute("title", addressStreet.getTitle());
            getComboBoxValue(addressType, tableId, streetId, data);
            getTableValueI(addressType, tableId, streetId, rootNode);
        }
    }
}
