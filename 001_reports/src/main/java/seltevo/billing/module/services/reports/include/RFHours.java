/*
 * An hours panel that puts getHour1() and getHour2() under two parameter names. These are "hour1"
 * and "hour2" when the panel is built with no arguments.
 */
package seltevo.billing.module.services.reports.include;

import seltevo.billing.module.common.BGControlPanelHours;

import java.util.Map;

public class RFHours extends BGControlPanelHours implements Params
{
    private String paramName1;
    private String paramName2;

    public RFHours(String paramName1, String paramName2)
    {
        this.paramName1 = paramName1;
        this.paramName2 = paramName2;
    }

    public RFHours()
    {
        this.paramName1 = "hour1";
        this.paramName2 = "hour2";
    }

    @Override
    public void putParams(Map<String, Object> params)
    {
        params.put(this.paramName1, getHour1());
        params.put(this.paramName2, getHour2());
    }
}
