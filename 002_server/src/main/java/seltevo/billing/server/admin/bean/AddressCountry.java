package seltevo.billing.server.admin.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * A country of the address directory (table address_country).
 */
public class AddressCountry extends IdTitle {
}
