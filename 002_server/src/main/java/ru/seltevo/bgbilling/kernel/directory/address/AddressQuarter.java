package ru.seltevo.bgbilling.kernel.directory.address;

import ru.seltevo.common.model.IdTitle;

/**
 * A quarter of a city (table address_quarter).
 */
public class AddressQuarter extends IdTitle {
}
