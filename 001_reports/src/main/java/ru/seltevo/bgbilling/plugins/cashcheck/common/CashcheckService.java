package ru.seltevo.bgbilling.plugins.cashcheck.common;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.common.model.DataMap;

/**
 * The fiscal registrators of the cash check plugin, a port of the client.
 */
public interface CashcheckService
{
    /**
     * "list": the registrators as a List of IdTitle.
     */
    DataMap<String, Object> registratorList() throws BGException;
}
