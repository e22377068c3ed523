/*
 * Lists the values of one list-type contract parameter, chosen by "pid", as items under "values".
 * The values come from ContractParameterManager.getListValues.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import java.sql.SQLException;
import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.IdTitle;

public class ActionListValues extends ActionBase {

    public void doAction() throws SQLException, BGException {
        // Created first, so a missing or non-positive pid still returns an empty "values" element.
        Element values = createElement(rootNode, "values");
        int pid = getIntParameter("pid", -1);
        if (pid <= 0) {
            return;
        }

        ContractParameterManager manager = new ContractParameterManager(con);
        List<IdTitle> list = manager.getListValues(pid);
        for (IdTitle elem : list) {
            // Ids are converted to strings for the item attribute.
            addListItem(values, String.valueOf(elem.getId()), elem.getTitle());
        }
    }
}
