/*
 * Deletes a contract parameter by calling deleteParam, then deleteParamLog, then
 * deleteContractParameterPref, all with the same "id" request parameter. Nothing checks the id
 * here, so a missing one reaches all three calls as -1.
 */
package seltevo.billing.server.admin.action;

import seltevo.billing.server.admin.action.base.ActionBase;
import seltevo.billing.server.admin.bean.ContractParameterPrefManager;
import seltevo.billing.server.contract.bean.ContractParameterManager;

import ru.seltevo.bgbilling.common.BGException;

/**
 * Удаления параметра договора.
 */
public class ActionDeleteContractParameter extends ActionBase {

    @Override
    public void doAction() throws BGException {
        int id = getIntParameter("id", -1);
        ContractParameterManager cpm = new ContractParameterManager(con);
        cpm.deleteParam(id);
        cpm.deleteParamLog(id);
        new ContractParameterPrefManager(con).deleteContractParameterPref(id);
    }
}
