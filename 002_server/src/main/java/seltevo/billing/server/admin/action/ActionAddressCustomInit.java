/*
 * Builds the two address parameter lists, each reduced to id and title. Contract parameters go
 * under contract_address and object parameters under object_address, both inside one params
 * element.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.admin.bean.ContractParameterPref;
import seltevo.billing.server.admin.bean.ContractParameterPrefManager;
import seltevo.billing.server.contract.object.bean.ObjectParam;
import seltevo.billing.server.contract.object.bean.ParamManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.XMLUtils;

public class ActionAddressCustomInit extends ActionBase
{
	public void doAction() throws SQLException, BGException
	{
		Element params = createElement(rootNode, "params");

		//fill list with contract address parameters from db
		List<ContractParameterPref> list = new ContractParameterPrefManager(con).getContractParameterPrefList(2);
		XMLUtils.createListElement(params, "contract_address", list, ContractParameterPref.class, new String[] { "id", "title" });

		//fill list with object address parameters from db
		List<ObjectParam> objectParamList = new ParamManager(con).getParamList(4);
		// Both lists share the params parent and are told apart only by their element names.
		XMLUtils.createListElement(params, "object_address", objectParamList, ObjectParam.class, new String[] { "id", "title" });
	}
}
