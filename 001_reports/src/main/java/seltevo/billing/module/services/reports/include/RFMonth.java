/*
 * Lets a report take a month as one parameter under a name given at construction, framed with the
 * title when one is given.
 */
package seltevo.billing.module.services.reports.include;

import seltevo.billing.module.common.BGControlPanelMonth;
import seltevo.billing.module.common.BGTitleBorder;

import java.util.Map;

import ru.seltevo.common.Utils;

/**
 * A month: its first day, dd.MM.yyyy, goes under the name.
 */
public class RFMonth extends BGControlPanelMonth implements Params
{
    private String paramName;

    public RFMonth(String paramName, String title)
    {
        this.paramName = paramName;
        // Without a title that Utils.notBlankString accepts, no frame is set.
        if (Utils.notBlankString(title))
            setBorder(new BGTitleBorder(" " + title + " "));
    }

    @Override
    public void putParams(Map<String, Object> params)
    {
        // Replaces any value already held under this name.
        params.put(paramName, getDateString());
    }
}
