package seltevo.billing.server.admin.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * A city of the address directory (table address_city) with its country when loaded.
 */
public class AddressCity extends IdTitle {
    /**
     * The id is kept apart from addressCountry, so it is known even when the country object is not
     * loaded.
     */
    private int countryId;
    private AddressCountry addressCountry;

    public int getCountryId() {
        return countryId;
    }

    public void setCountryId(int countryId) {
        this.countryId = countryId;
    }

    public AddressCountry getAddressCountry() {
        return addressCountry;
    }

    public void setAddressCountry(AddressCountry addressCountry) {
        this.addressCountry = addressCountry;
    }
}
