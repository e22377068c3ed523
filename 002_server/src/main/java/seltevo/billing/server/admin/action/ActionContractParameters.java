/*
 * Lists contract parameters of the requested type as table rows. Each row turns the numeric type
 * into a display label and carries the parameter's flags. The table element also carries the
 * default read and write rules for groups and users from setup.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.admin.bean.ContractParameterPref;
import seltevo.billing.server.admin.bean.ContractParameterPrefManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

public class ActionContractParameters
	extends ActionBase
{
	public void doAction() throws SQLException, BGException
	{
		// A missing type defaults to 0 and is passed on unchanged; how 0 filters is decided in the
		// manager.
		int type = getIntParameter("type", 0);

		Element table = createElement(rootNode, "table");
		table.setAttribute("groupDefaultRead", setup.get("contract.parameter.rule.read.group"));
		table.setAttribute("userDefaultRead", setup.get("contract.parameter.rule.read.user"));
		table.setAttribute("groupDefaultWrite", setup.get("contract.parameter.rule.write.group"));
		table.setAttribute("userDefaultWrite", setup.get("contract.parameter.rule.write.user"));

		Element data = createElement(table, "data");
		ContractParameterPrefManager manager = new ContractParameterPrefManager(con);
		List<ContractParameterPref> list = manager.getContractParameterPrefList(type);
		for (ContractParameterPref parameterPref : list)
		{
			String pt_text;
			// Types 1 to 11 get fixed Russian labels, for example 2 for address and 10 for a
			// separator. Any other number shows as ???, so a new type needs its own case here.
			switch (parameterPref.getType())
			{
				case 1:
					pt_text = "Текст";
					break;

				case 2:
					pt_text = "Адрес";
					break;

				case 3:
					pt_text = "E-mail";
					break;

				case 4:
					pt_text = "Обслуживание договора";
					break;

				case 5:
					pt_text = "Флаг";
					break;

				case 6:
					pt_text = "Дата";
					break;
					
				case 7:
					pt_text = "Список";
					break;
				
				case 8:
					pt_text = "Договор";
					break;

				case 9:
					pt_text = "Телефон";
					break;

				case 10:
					pt_text = "Разделитель";
					break;

				case 11:
					pt_text = "Мультисписок";
					break;

				default:
					pt_text = "???";
					break;
			}
			Element element = createElement(data, "row");
			element.setAttribute("id", String.valueOf(parameterPref.getId()));
			// Here type is the label, not the number, so id is the only numeric key a client gets.
			element.setAttribute("type", pt_text);
			element.setAttribute("title", parameterPref.getTitle());
			element.setAttribute("read", String.valueOf(parameterPref.isRead()));
			element.setAttribute("write", String.valueOf(parameterPref.isWrite()));
			element.setAttribute("history", String.valueOf(parameterPref.isHistory()));
			element.setAttribute("alwaysVisible", String.valueOf(parameterPref.isAlwaysVisible()));
		}
	}
}
