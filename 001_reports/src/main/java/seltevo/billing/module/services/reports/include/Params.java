package seltevo.billing.module.services.reports.include;

import java.util.Map;

/**
 * Эта фигня добавляет включаемому модулю возможность закачать параметры в репорт
 */
public interface Params
{
    /**
     * Adds this component's values to the report parameter map under its own keys.
     */
    public void putParams(Map<String, Object> params);
}
