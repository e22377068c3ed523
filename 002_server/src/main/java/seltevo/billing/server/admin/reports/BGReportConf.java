/*
 * Extends the module Config with a cache flag read from the global Setup key "reports.cache",
 * which defaults to true.
 */
package seltevo.billing.server.admin.reports;

import seltevo.billing.server.util.Config;

import ru.seltevo.bgbilling.server.util.Setup;
import ru.seltevo.common.ParameterMap;

public class BGReportConf extends Config
{
    public final boolean cache;

    public BGReportConf(int mid, ParameterMap moduleSetup, Setup setup)
    {
        super(mid, moduleSetup, setup);
        cache = setup.getBoolean("reports.cache", true);
    }
}
