package ru.seltevo.bgbilling.kernel.tariff.option.common.service;

import java.util.List;

import ru.seltevo.bgbilling.common.BGException;
import ru.seltevo.bgbilling.kernel.tariff.option.common.bean.TariffOption;

/**
 * The tariff options of the kernel, a port of the client.
 */
public interface TariffOptionService
{
    /**
     * Called through ClientContext.getPort as action TariffOptionService of module
     * ru.seltevo.bgbilling.kernel.tariff.option.
     */
    List<TariffOption> tariffOptionList() throws BGException;
}
