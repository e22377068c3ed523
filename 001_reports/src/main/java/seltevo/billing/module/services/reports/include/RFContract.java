/*
 * A contract selection panel that puts getContracts() under paramName1, which the no-argument
 * constructor sets to "contracts".
 */
package seltevo.billing.module.services.reports.include;

import seltevo.billing.module.common.BGControlPanelContractSelect;

import java.util.Map;

public class RFContract extends BGControlPanelContractSelect implements Params
{
    private String paramName1;

    public RFContract(String paramName1)
    {
        this.paramName1 = paramName1;
    }

    public RFContract()
    {
        this.paramName1 = "contracts";
    }

    @Override
    public void putParams(Map<String, Object> params)
    {
        params.put(this.paramName1, getContracts());
    }
}
