/*
 * Builds the data for a house editing form: a "data" element holding one "param" element. When a
 * positive house id is given, the house is loaded through AddressManager and its fields are copied
 * onto "param". Combo box values go under "data" and table values under rootNode, both keyed by
 * the "addressType" parameter. buildAddressesLists runs in every case.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.common.TimeUtils;
import seltevo.billing.server.admin.bean.AddressHouse;
import seltevo.billing.server.admin.bean.AddressManager;

import java.sql.SQLException;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionHouseEditor extends ActionDirectoryBase {

    public void doAction() throws SQLException, BGException {
        int houseId = getIntParameter("id", -1);
        Element data = createElement(rootNode, "data");
        // "param" is created even for id <= 0, so a new house gets an empty param element to fill
        // in.
        Element param = createElement(data, "param");
        String addressType = getParameter("addressType", null);
        if (houseId > 0) {
            // AddressManager needs both the connection and setup.
            AddressManager addressManager = new AddressManager(con, setup);
            AddressHouse addressHouse = addressManager.getHouse(houseId);

            param.setAttribute("id", String.valueOf(addressHouse.getId()));
            // The house title shown is the house fraction string.
            param.setAttribute("title", addressHouse.getHouseFrac());
            param.setAttribute("areaId", String.valueOf(addressHouse.getAreaId()));
            param.setAttribute("comment", addressHouse.getComment());
            param.setAttribute("quarterId", String.valueOf(addressHouse.getQuarterId()));
            param.setAttribute("streetId", String.valueOf(addressHouse.getStreetId()));
            param.setAttribute("cityId", String.valueOf(addressHouse.getCityId()));
            param.setAttribute("boxIndex", addressHouse.getBoxIndex());
            param.setAttribute("podRange", addressHouse.getPodRange());
            param.setAttribute("amount", String.valueOf(addressHouse.getAmount()));
            param.setAttribute("date", TimeUtils.formatDate(addressHouse.getDate()));
            // Both calls use table "address_house" and this house id. The combo values are
            // attached under "data", while the table values go to rootNode.
            getComboBoxValue(addressType, "address_house", houseId, data);
            getTableValueI(addressType, "address_house", houseId, rootNode);
        }
        // Runs outside the id check, so the address lists are built for new and existing houses
        // alike.
        buildAddressesLists();
    }
}
