/*
 * Contract for report widgets that fill themselves from report parameters.
 */
package seltevo.billing.module.services.reports.include;

import seltevo.billing.module.services.reports.ReportParams_Default;

public interface SetData
{
    void setData( ReportParams_Default reportParams );
}
