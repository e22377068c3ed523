/*
 * Lists the parameters returned by ContractParameterPrefManager.getParamList(7) as items under a
 * "params" element. Each item holds the entry's id and title.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.admin.bean.ContractParameterPrefManager;

import java.util.List;

import org.w3c.dom.Element;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.IdTitle;

public class ActionListParamsInfo extends ActionBase {
    @Override
    public void doAction() throws BGException {
        // "params" exists even when the list is empty.
        Element params = createElement(rootNode, "params");
        List<IdTitle> paramList = new ContractParameterPrefManager(con).getParamList(7);
        for (IdTitle idTitle : paramList) {
            addListItem(params, idTitle.getId(), idTitle.getTitle());

        }
    }
}
