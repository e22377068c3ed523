package ru.seltevo.bgbilling.kernel.directory.address;

import ru.seltevo.common.model.IdTitle;

/**
 * An area of a city (table address_area).
 */
public class AddressArea extends IdTitle {
}
