/*
 * Base class for the reports here. init stores the connection, the module setup, the report id and
 * the config source, and setParams stores the request parameters. A subclass then writes its
 * result through fillReportToStream. The parameter helpers read _params, so setParams must run
 * before them.
 */
package seltevo.billing.server.reports;

import seltevo.billing.common.TimeUtils;

import java.io.File;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.Map;

import ru.seltevo.bgbilling.kernel.dynamic.common.bean.DynamicClass;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.model.Period;

public abstract class BGReport {

    protected Connection con;
    protected Preferences moduleSetup;
    protected String id;

    // параметры
    protected Map<String, String> _params;

    protected String contentType = "";

    protected File cfg = null;
    protected DynamicClass cfg_clazz = null;

    public String getContentType() {
        return contentType;
    }

    public void init(Connection con, Preferences moduleSetup, String id, File cfg, DynamicClass cfg_clazz) {
        // Sets the connection and setup first through the short form, then the id and the config.
        init(con, moduleSetup);
        this.id = id;
        this.cfg = cfg;
        this.cfg_clazz = cfg_clazz;
    }

    public void init(Connection con, Preferences moduleSetup) {
        this.con = con;
        this.moduleSetup = moduleSetup;
    }

    /**
     * Формирование отчета в поток out
     */
    public abstract void fillReportToStream(OutputStream out) throws Exception;

    /**
     * Параметры отчета.
     */
    public void setParams(Map<String, String> params) {
        _params = params;
    }

    protected String getStringParam(String name) {
        // Returns null for an absent name, and throws NullPointerException if setParams was never
        // called.
        return _params.get(name);
    }

    /**
     * Получение из параметров пары date1 и date2.
     */
    protected Period getPeriod() {
        // Both ends come from the parameters date1 and date2 in day.month.year form with a
        // four-digit year; what an absent or malformed value gives depends on TimeUtils.parseDate.
        Period period = new Period();
        period.setDateFrom(TimeUtils.parseDate(getStringParam("date1"), "dd.MM.yyyy"));
        period.setDateTo(TimeUtils.parseDate(getStringParam("date2"), "dd.MM.yyyy"));
        return period;
    }

}
