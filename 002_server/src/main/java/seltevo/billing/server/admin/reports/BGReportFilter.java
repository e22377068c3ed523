/*
 * Bundles a report's inputs: string filter values that fall back to preferences, the raw report
 * parameters map, and the JasperReports dataset. Typed getters parse the looked-up string value
 * with a default. A static soft-reference cache is shared by every instance.
 */
package seltevo.billing.server.admin.reports;

import seltevo.billing.common.TimeUtils;

import java.lang.ref.SoftReference;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.jasperreports.engine.JRDataset;

import ru.seltevo.common.ParameterMap;
import ru.seltevo.common.Preferences;
import ru.seltevo.common.Utils;

/**
 * Набор входных параметров отчета:
 * параметры фильтра и общие.
 */
public class BGReportFilter
{
    /**
     * setStringParam and setCalendarParam write here. On instances made with the single-map
     * constructor, whose filter is an immutable empty map, they throw
     * UnsupportedOperationException.
     */
    private Map<String, String> filter;
    /**
     * May be null, in which case getStringParam reads the filter only.
     */
    private Preferences setup;
    private Map<String, Object> parameterMap;
    private JRDataset dataset;

    public BGReportFilter(Map<String, String> filter, Preferences setup)
    {
        this(filter, setup, Collections.emptyMap(), null);
    }

    public BGReportFilter(Map<String, Object> parameterMap)
    {
        this(Collections.emptyMap(), null, parameterMap);
    }

    public BGReportFilter(Map<String, String> filter, Preferences setup, Map<String, Object> parameterMap)
    {
        this(filter, setup, parameterMap, null);
    }

    public BGReportFilter(Map<String, String> filter, Preferences setup, Map<String, Object> parameterMap, JRDataset dataset)
    {
        this.filter = filter;
        this.setup = setup;
        this.parameterMap = parameterMap;
        this.dataset = dataset;
    }

    public final String getStringParam(final String name)
    {
        // Filter entries win over preferences. With filter {a=1} and preference a=2, "a" gives
        // "1"; a key absent from both gives null.
        String result = filter.get(name);
        if (result == null && setup != null)
            return setup.get(name, null);
        return result;
    }

    public int getIntParam(String name)
    {
        return Utils.parseInt(getStringParam(name), 0);
    }

    public int getIntParam(String name, int def)
    {
        return Utils.parseInt(getStringParam(name), def);
    }

    public long getLongParam(String name)
    {
        return Utils.parseLong(getStringParam(name), 0);
    }

    public long getLongParam(String name, long def)
    {
        return Utils.parseLong(getStringParam(name), def);
    }

    public Calendar getCalendarParam(String name)
    {
        // Values must follow day.month.year with two-digit day and month and a four-digit year.
        return TimeUtils.parseCalendar(getStringParam(name), "dd.MM.yyyy");
    }

    public Date getDateParam(String name)
    {
        return TimeUtils.parseDate(getStringParam(name), "dd.MM.yyyy");
    }

    public void setCalendarParam(String name, Calendar value)
    {
        // Calendar values are kept as strings in the filter map, formatted by
        // TimeUtils.formatDate.
        filter.put(name, TimeUtils.formatDate(value));
    }

    public void setStringParam(String name, String value)
    {
        filter.put(name, value);
    }

    public Map<String, Object> getReportParametersMap()
    {
        return parameterMap;
    }

    public ParameterMap getHashValuesWithPrefix(String prefix)
    {
        // Returns the preference entries under the given prefix as a ParameterMap.
        return setup.sub(prefix);
    }

    /**
     * The cache is static and keyed only by the caller's string, so entries are shared across all
     * reports and filters. Soft references let the garbage collector drop values under memory
     * pressure.
     */
    private static Map<String, SoftReference<Object>> cacheMap = new ConcurrentHashMap<>();

    /**
     * Сохранить данные в кеше
     * @param key ключ объекта
     * @param o кэшируемый объект
     */
    public void cachePut(String key, Object o)
    {
        cacheMap.put(key, new SoftReference<>(o));
    }

    /**
     * Получить ранее помещенный объект из кэша
     * @param key ключ объекта
     * @return ранее сохраненный объект или null
     */
    public Object cacheGet(String key)
    {
        // A missing key and a collected value both give null.
        final SoftReference<Object> ref = cacheMap.get(key);
        if (ref != null)
            return ref.get();
        return null;
    }

    public JRDataset getDataset()
    {
        return dataset;
    }
}
