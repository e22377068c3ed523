package ru.seltevo.bgbilling.kernel.tariff.option.common.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * A tariff option a contract can take.
 */
public class TariffOption extends IdTitle {
}
