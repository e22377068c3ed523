package ru.seltevo.bgbilling.kernel.directory.address;

import ru.seltevo.common.model.IdTitle;

/**
 * A city (table address_city).
 */
public class AddressCity extends IdTitle {
}
