/*
 * A period panel that puts its two date strings under paramName1 and paramName2, which are "date1"
 * and "date2" for the no-argument constructor. The full constructor sets both starting calendars
 * and sets the border title only when the title is non-blank.
 */
package seltevo.billing.module.services.reports.include;

import seltevo.billing.module.common.BGControlPanelPeriod;

import java.util.Calendar;
import java.util.Map;

import ru.seltevo.common.Utils;

public class RFPeriod extends BGControlPanelPeriod implements Params
{
    private String paramName1;
    private String paramName2;

    public RFPeriod (String title, String paramName1, String paramName2, Calendar dateCalendar1, Calendar dateCalendar2)
    {
        this.paramName1 = paramName1;
        this.paramName2 = paramName2;
        setDateCalendar1(dateCalendar1);
        setDateCalendar2(dateCalendar2);
        if (Utils.notBlankString(title)) setTitleBorderName(title);
    }

    public RFPeriod()
    {
        this.paramName1 = "date1";
        this.paramName2 = "date2";
    }

    @Override
    public void putParams(Map<String, Object> params)
    {
        params.put(this.paramName1, getDateString1());
        params.put(this.paramName2, getDateString2());
    }
}
