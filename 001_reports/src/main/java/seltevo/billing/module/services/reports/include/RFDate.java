/*
 * A date panel whose date string is put under paramName, which is "date" for the no-argument
 * constructor. The full constructor sets the starting calendar and sets the border title only when
 * the title is non-blank.
 */
package seltevo.billing.module.services.reports.include;

import seltevo.billing.module.common.BGControlPanelDate;

import java.util.Calendar;
import java.util.Map;

import ru.seltevo.common.Utils;

public class RFDate extends BGControlPanelDate implements Params
{
    private String paramName;

    public RFDate(String paramName, String title,  Calendar dateCalendar )
    {
        this.paramName = paramName;
        setDateCalendar(dateCalendar);
        if (! Utils.isBlankString(title)) setTitleBorderName(title);
    }

    public RFDate()
    {
        paramName = "date";
    }

    @Override
    public void putParams(Map<String, Object> params)
    {
        params.put(this.paramName, getDateString());
    }
}
