/*
 * Writes the contract group list as table rows with columns f0 to f5: id, enabled flag, title,
 * editable flag, comment and a contract count. The count comes from
 * ContractGroupManager.getStatMap only when the contracts parameter is true. Otherwise every row
 * gets 0 in f5.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractGroup;
import seltevo.billing.server.contract.bean.ContractGroupManager;

import java.util.HashMap;
import java.util.Map;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Получение списка групп договоров
 */
public class ActionGetContractGroupList
        extends ActionBase {

    @Override
    public void doAction()
            throws BGException {
        ContractGroupManager contractGroupManager = new ContractGroupManager(con);
        // Starts as an empty map so that, when counts are not requested, the lookup in the loop
        // finds nothing and f5 becomes 0.
        Map<Integer, Integer> contractsMap = new HashMap<>();

        boolean contracts = getBooleanParameter("contracts", false);

        if (contracts) {
            contractsMap = contractGroupManager.getStatMap();
        }

        Element table = createElement(rootNode, "table");
        Element data = createElement(table, "data");

        for (ContractGroup contractGroup : contractGroupManager.getGroupList()) {
            Element element = createElement(data, "row");
            element.setAttribute("f0", String.valueOf(contractGroup.getId()));
            // Booleans are written as the literal strings "true" and "false".
            element.setAttribute("f1", contractGroup.isEnabled() ? "true" : "false");
            element.setAttribute("f2", contractGroup.getTitle());
            element.setAttribute("f3", contractGroup.isEditable() ? "true" : "false");
            element.setAttribute("f4", contractGroup.getComment());
            // A group missing from the stat map also gets 0, so a requested count and a skipped
            // count look the same for a group with no entry.
            element.setAttribute("f5", String.valueOf(contractsMap.containsKey(contractGroup.getId()) ? contractsMap.get(contractGroup.getId()) : 0));
        }
    }
}
