package seltevo.billing.server.admin.bean;

import ru.seltevo.common.model.IdTitle;

/**
 * An area, quarter or street of a city (tables address_area, address_quarter, address_street).
 */
public class AddressItem extends IdTitle {
    /**
     * The owning city's id is kept even when addressCity is not loaded and stays null.
     */
    private int cityId;
    private AddressCity addressCity;

    public int getCityId() {
        return cityId;
    }

    public void setCityId(int cityId) {
        this.cityId = cityId;
    }

    public AddressCity getAddressCity() {
        return addressCity;
    }

    public void setAddressCity(AddressCity addressCity) {
        this.addressCity = addressCity;
    }
}
